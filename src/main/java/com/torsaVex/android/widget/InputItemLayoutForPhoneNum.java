package com.torsaVex.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class InputItemLayoutForPhoneNum extends InputItemLayout {

    public InputItemLayoutForPhoneNum(Context context) {
        super(context);
    }

    public InputItemLayoutForPhoneNum(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean selfChanging = false;
    private String separator = " ";
    private boolean skipBeforeChange = false;
    private boolean skipOnChange = false;
    private boolean isInserting = false;
    private int changeLength;
    private int cursorPosition;

    /**
     * Every user edit causes exactly one nested setText in afterTextChanged. Each skip flag
     * therefore ignores every second callback, which is the nested one. This watcher is registered
     * before the base watcher, so it runs first.
     */
    @Override
    protected void setupListeners() {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (skipOnChange) {
                    skipOnChange = false;
                    return;
                }
                skipOnChange = true;

                if (before > 0) {
                    isInserting = false;
                    changeLength = before;
                } else {
                    isInserting = true;
                    changeLength = count;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if (skipBeforeChange) {
                    skipBeforeChange = false;
                    return;
                }
                skipBeforeChange = true;
                cursorPosition = editText.getSelectionStart();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selfChanging) {
                    selfChanging = false;
                    return;
                }
                selfChanging = true;
                StringBuilder result = new StringBuilder("");
                // Spaces are stripped, then digits are regrouped 3-4-4. "13812345678" becomes "138
                // 1234 5678" and "1234567" becomes "123 4567". Four or fewer digits stay
                // ungrouped, and "1381" becomes "138 1".
                String text = s.toString().replace(" ", "");

                // 重置分割嫌号
                int index = 0;
                String formatted = "";
                // 3位处理
                if (3 < text.length()) {
                    index = 3;
                    formatted = text.substring(0, index) + separator;
                }

                // 光标处于分隔符位置时，光标移动量加上分隔符长度
                if (cursorPosition == 3 && isInserting) {
                    changeLength += separator.length();
                }
                if (cursorPosition == 5 && !isInserting) {
                    changeLength += separator.length();
                }
                if (cursorPosition == 8 && isInserting) {
                    changeLength += separator.length();
                }
                if (cursorPosition == 10 && !isInserting) {
                    changeLength += separator.length();
                }

                while (index + 4 < text.length()) {
                    formatted += text.substring(index, index + 4) + separator;
                    index += 4;
                }
                // 最后一段
                formatted += text.substring(index, text.length());

                // 显示
                result.append(formatted);
                String newText = result.toString();
                editText.setText(newText);

                if (isInserting) {
                    cursorPosition += changeLength;
                } else {
                    cursorPosition -= changeLength;
                }

                // 光标位置限制
                if (cursorPosition > newText.length()) {
                    cursorPosition = newText.length();
                }
                if (cursorPosition < 0) {
                    cursorPosition = 0;
                }
                editText.setSelection(cursorPosition);
            }
        });
        super.setupListeners();
    }

    @Override
    protected String filterText(String text) {
        // Separators are removed so that listeners receive digits only.
        return text.replace(separator, "");
    }
}
