package com.draranor.majdapp.Utils;

import android.content.Context;

/** The same connectivity check as ConnectionDetector, under the name some screens use. */
public class InternetDetect extends ConnectionDetector {

    public InternetDetect(Context context) {
        super(context);
    }
}
