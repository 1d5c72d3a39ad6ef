/*
 * Callbacks a CountdownPresenter uses to report code requests and countdown ticks.
 */
package com.torsaVex.android.ui.login.view;

public interface CodeView {
    void startRequest();

    void requestCodeSuc(String data);

    void networkError();

    void requestSMSCodeFailure(String errorCode, String errorMsg);

    void updateTime(int time);

    void timeUp();
}
