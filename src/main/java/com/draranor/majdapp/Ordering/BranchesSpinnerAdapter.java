package com.draranor.majdapp.Ordering;

/**
 * Type of CheckoutActivity's branchesSpinnerAdapter field. Checkout picks the pickup branch from a
 * bottom sheet, so no spinner is ever built and this class has no members.
 */
public class BranchesSpinnerAdapter {
}
