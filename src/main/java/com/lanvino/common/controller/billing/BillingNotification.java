/*
 * Immutable record of one user-facing billing message: a type, an integer code and an optional
 * message text; BillingCtrl queues these and observers pull them. Each type fixes its severity in
 * its enum constant, so severity is read from the type rather than stored per notification.
 */
package com.lanvino.common.controller.billing;

/**
 * This class represents a single notification that has to be sent to the user.
 */
public class BillingNotification {

    public enum EBillingNotificationSeverity {
        Info,
        Warning,
        Error
    }

    /**
     * BillingCtrl's suppression map is keyed by these constants, so suppression applies per type,
     * not per notification.
     */
    public enum EBillingNotificationType {

        // Generic notification type for important billing error report to the UI system.
        GenericInfo(EBillingNotificationSeverity.Info),
        GenericWarning(EBillingNotificationSeverity.Warning),
        GenericError(EBillingNotificationSeverity.Error),

        GoogleBillingNotSupported(EBillingNotificationSeverity.Warning),
        GoogleCouldNotRestoreTransactions(EBillingNotificationSeverity.Warning),
        AmazonBillingNotSupported(EBillingNotificationSeverity.Warning);

        private EBillingNotificationSeverity mSeverity;

        EBillingNotificationType(EBillingNotificationSeverity severity) {
            mSeverity = severity;
        }

        public EBillingNotificationSeverity getSeverity() {
            return mSeverity;
        }

    }

    private EBillingNotificationType mNotificationType;
    private int mCode;
    private String mMessage;

    /**
     * BillingCtrl builds not-supported notifications with code -1 and a null message, so
     * getMessage can return null.
     */
    public BillingNotification(EBillingNotificationType notificationType, int code, String message) {
        mNotificationType = notificationType;
        mCode = code;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public EBillingNotificationType getNotificationType() {
        return mNotificationType;
    }
}
