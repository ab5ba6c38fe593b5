package com.lanvino.common.controller.billing;

/**
 * The billing service of the build, chosen by the app_billing_type string (see BillingUtils).
 */
public enum EBillingType {
    None,
    Google,
    Amazon
}
