/*
 * Carries a new password in a public field set at construction.
 */
package com.melvinex.wvos2tx;

public class UpdatePwdEvent {
    public String pwd;

    public UpdatePwdEvent(String pwd) {
        this.pwd = pwd;
    }
}
