// Stand-in for com.github.javiersantos.materialstyleddialogs.enums.Style (MaterialStyledDialogs,
// not served here): the dialog header styles.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_TITLE
}
