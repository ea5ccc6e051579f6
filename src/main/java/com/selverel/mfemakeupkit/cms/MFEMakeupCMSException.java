/*
 * Checked exception for CMS failures. Its constructors are package-private, so only this package
 * creates it.
 */
package com.selverel.mfemakeupkit.cms;

public class MFEMakeupCMSException extends Exception
{

    MFEMakeupCMSException() { }

    MFEMakeupCMSException(String message) {
        super(message);
    }

    MFEMakeupCMSException(String message, Throwable cause) {
        super(message, cause);
    }

    MFEMakeupCMSException(Throwable cause) {
        super(cause);
    }

}
