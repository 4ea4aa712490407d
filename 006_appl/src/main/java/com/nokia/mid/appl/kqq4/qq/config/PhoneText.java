package com.nokia.mid.appl.kqq4.qq.config;

/** A message text that may be a phone number (an SMS notice): digits, spaces, dashes, a leading +. */
public final class PhoneText {
    private String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return isPhone(text, false) ? "Tel: " + text.trim() : text;
    }

    /** strict: digits (and a leading +) only; otherwise spaces and dashes are allowed too. */
    public static boolean isPhone(String text, boolean strict) {
        String t = text == null ? "" : text.trim();
        int digits = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (!(c == '+' && i == 0) && (strict || (c != ' ' && c != '-'))) {
                return false;
            }
        }
        return digits >= 3;
    }
}
