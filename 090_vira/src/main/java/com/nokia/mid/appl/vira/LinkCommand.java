package com.nokia.mid.appl.vira;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Implements a single portal action.  LinkCommands are linked into chains which are
 * executed when triggered by user actions such as selecting a link.
 */
public class LinkCommand {
    private final static int TYPE_INPUT = 0;
    private final static int TYPE_SMS = 1;
    private final static int TYPE_URL = 2;

    private int actionType = -1;
    private String url = null;
    private LinkCommand next = null;
    private String label = null;
    private String interfaceId = null;
    private String valueContent = null;
    private TextBox2 input = null;
    private String inputValue = null;
    private final String clientId;
    private ServiceConfig config;

    /**
     *
     * @param actionType {@link #TYPE_INPUT}|{@link #TYPE_SMS}|{@link #TYPE_URL}
     * @param url
     * @param interfaceId
     * @param valueContent
     * @param clientId
     */
    public LinkCommand(int actionType, String url, String interfaceId, String valueContent, String clientId) {
        this.actionType = actionType;
        this.url = url;
        this.interfaceId = interfaceId;
        this.valueContent = valueContent;
        this.clientId = clientId;
    }

    /**
     * Connects this LinkCommand to the LinkCommand to be executed next.  The next LinkCommand is then executed as
     * part of this LinkCommand's own execution.
     *
     * @param command   the LinkCommand to be executed next
     */
    public void setNext(LinkCommand command) {
        this.next = command;
    }

    /**
     * Takes the specified action (submit input, web request, etc.)
     *
     * @param callback to interact with the current page and/or the launch a URL
     * @param item the item this LinkCommand was attached to
     * @return the status of the action, or -1 for an unknown action type
     */
    public int execute(BrowserCallback callback, AbstractItem item) {
        // Status codes depend on the action type; -1 is returned for an unknown type. TYPE_SMS
        // posts a form through postRequest, whereas an sms: URL with TYPE_URL is sent by sendSms.
        int status = -1;
        switch (actionType) {
            case TYPE_INPUT:
                status = submitInput(callback);
                break;
            case TYPE_SMS:
                status = postRequest(callback);
                break;
            case TYPE_URL:
                status = dispatchLink(callback, item);
                break;
        }
        return status;
    }

    /**
     * Requires setInput to have been called. An enabled input's current text is the value to
     * compare against; a disabled one supplies its text as the hint. The entered value becomes the
     * label, and an enabled input is disabled when the value changed. Always returns 0.
     */
    private int submitInput(BrowserCallback callback) {
        boolean enabled = input.isEnabled();
        String restore = null;
        String hint = "";
        if (enabled) {
            restore = input.getText();
        }
        else {
            hint = input.getText();
        }
        // Entry is limited to 160 characters.
        String input = callback.getParam(hint, 160);
        this.input.setLabel(input);
        if (enabled && !restore.equals(input)) {
            this.input.setEnabled(false);
        }
        return 0;
    }

    /**
     * sms: returns 3 when an enabled, selected input makes it reset, 0 after a successful send and
     * 1 otherwise; the chain runs only after a successful send. tel: returns 2 when the URL can be
     * opened, 0 when not, and 1 on ConnectionNotFoundException. http, https and ftp return 3 on
     * reset, 1 when opened or on ConnectionNotFoundException, and 0 when not opened. Other schemes
     * return 2.
     */
    private int dispatchLink(BrowserCallback callback, AbstractItem item) {
        int status = -1;
        if (this.url.startsWith("sms:")) {
            if (this.input != null && this.input.isEnabled() && this.input.isSelected()) {
                callback.reset();
                status = 3;
            }
            else if (sendSms(callback)) {
                if (next != null) next.execute(callback, item);
                status = 0;
            }
            else {
                status = 1;
            }
        }
        else if (this.url.startsWith("tel:")) {
            try {
                if (!callback.canOpen(url)) {
                    status = 0;
                }
                else {
                    status = 2;
                }
            } catch (ConnectionNotFoundException e) {
                status = 1;
            }
        }
        else if (this.url.startsWith("http:") || this.url.startsWith("https:") || this.url.startsWith("ftp:")) {
            if (this.input != null && this.input.isEnabled() && this.input.isSelected()) {
                callback.reset();
                status = 3;
            }
            else {
                // The chained command runs before this URL is built and opened.
                if (next != null) {
                    next.execute(callback, item);
                }
                StringBuffer sb = expandTemplate(this.valueContent, this.input);
                // A non-empty expansion overwrites the url field. A later
                // execution starts from the expanded value, not the original.
                if (sb.length() > 0) this.url = sb.toString();
                try {
                    if (!callback.canOpen(this.url)) {
                        status = 0;
                    }
                    else {
                        status = 1;
                        callback.refresh();
                    }
                } catch (ConnectionNotFoundException e) {
                    status = 1;
                }
            }
        }
        else {
            // unsupported scheme
            status = 2;
        }
        return status;
    }

    /**
     * Requires setConfig first. Parameters go out in a fixed order, and VAL_CT is added only when
     * valueContent is set. A selected input with empty text resets and returns 1 without
     * submitting; otherwise it returns 0.
     */
    private int postRequest(BrowserCallback callback) {
        /*
         * Builds a 'query string' like payload with all the required parameters (including VAL_IP when there is an
         * input) and submits it.
         */
        StringBuffer data = new StringBuffer();
        data.append("APP_ID=" + UrlEncoder.encode(config.appId, clientId));
        data.append("&");
        data.append("TRM_TP=" + UrlEncoder.encode(config.terminalType, clientId));
        data.append("&");
        data.append("CHN_ID=" + UrlEncoder.encode(config.channelId, clientId));
        data.append("&");
        data.append("INT_ID=" + UrlEncoder.encode(interfaceId, clientId));
        if (this.valueContent != null) {
            data.append("&");
            data.append("VAL_CT=" + UrlEncoder.encode(valueContent, clientId));
        }

        if (this.input != null) {
            String text = input.getText();
            if ((text == null || text.length() == 0) && input.isSelected()) {
                callback.reset();
                return 1;
            }
            data.append("&");
            data.append("VAL_IP=" + UrlEncoder.encode(input.getText(), clientId));
        }
        callback.submitForm(url, data.toString(), config.appId);

        return 0;
    }

    /**
     * Expands the body first, then refuses a selected empty input. The body is cut to 160
     * characters, and the recipient is whatever follows "sms:".
     */
    private boolean sendSms(BrowserCallback callback) {
        StringBuffer buffer = expandTemplate(this.valueContent, this.input);

        if (input != null && input.isSelected() && (input.getText() == null || input.getText().length() == 0)) {
            callback.reset();
            return false;
        }
        if (buffer.length() > 160) buffer.setLength(160);
        boolean result = callback.hasParam(this.url.substring("sms:".length(),this.url.length()), buffer.toString());
        return result;
    }

    /**
     * With only input set, its raw text is used. With only valueContent set, the escaped template
     * is used. With both, %%name%% is replaced by the raw input text, with the text around it
     * escaped. For example, "q=%%city%%&x=1" with input "city" = "Oslo" gives escape("q=") +
     * "Oslo" + escape("&x=1"). With neither set, the buffer is empty.
     */
    static private StringBuffer expandTemplate(String valueContent, TextBox2 input) {
        StringBuffer buffer = new StringBuffer();
        if ((valueContent == null || valueContent.length() == 0) && input != null) {
            buffer.append(input.getText());
        }
        else if (valueContent != null && input == null) {
            buffer.append(UrlEncoder.escape(valueContent));
        }
        else if (valueContent != null && input != null) {
            String tag = "%%" + input.getName() + "%%"; //NOI18N
            // Without the tag, the template is escaped as a whole.
            int ele = valueContent.indexOf(tag);
            if (ele < 0) {
                buffer.append(UrlEncoder.escape(valueContent));
                return buffer;
            }
            buffer.append(UrlEncoder.escape(valueContent.substring(0, ele)));
            buffer.append(input.getText());
            buffer.append(UrlEncoder.escape(valueContent.substring(ele + tag.length(), valueContent.length())));
        }
        return buffer;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setInput(TextBox2 input) {
        this.input = input;
    }

    public void setInputValue(String data) {
        this.inputValue = data;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setConfig(ServiceConfig config) {
        this.config = config;
    }

    public String toString() {
        return super.toString();
    }
}
