/*
 * One action behind a clickable item. Type 0 edits a text field, type 1 posts a form to the url,
 * and type 2 follows an sms:, tel:, http:, https: or ftp: link. The action may be followed by a
 * chained next action. The text field set by setIpSource supplies user text. buildUrl merges that
 * text into the valueContent template for SMS bodies and web links. setClientInfo must be called
 * before a type 1 action runs, because sendQuery reads clientInfo.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.io.ConnectionNotFoundException;

public final class UrlAction
{
  private int type = -1;
  private String url = null;
  private UrlAction next = null;
  private String title = null;
  private String interactionId = null;
  private String valueContent = null;
  private FramedTextItem ipSource = null;
  private String label = null;
  private final String sessionId;
  private RequestContext clientInfo;


  public UrlAction(int type, String url, String interactionComponentId, String valueContent, String sessionId)
  {
    this.type = type;
    this.url = url;
    this.interactionId = interactionComponentId;
    this.sessionId = sessionId;
    this.valueContent = valueContent;
  }

  public final void setNext(UrlAction next) {
    this.next = next;
  }

  /**
   * Any type other than 0, 1 or 2 returns -1.
   */
  public final int execute(PlaybackController midlet, RequestState source) {
    int ret = -1;
    switch (this.type) {
      case 0:
        ret = handleInput(midlet);
        break;
      case 1:
        ret = sendQuery(midlet);
        break;
      case 2:
        ret = handleLink(midlet, source);
        break;
    }

    return ret;
  }

  /**
   * When the field's frame is visible, the edit starts empty, and a changed value hides the frame.
   * Otherwise the edit starts with the field's text. Input is limited to 160 characters. The field
   * must be set, and when visible its text must not be null.
   */
  private int handleInput(PlaybackController midlet)
  {
    boolean showFrame = this.ipSource.isVisible();
    String oldValue = null;
    String iniVal = "";

    if (showFrame) {
      oldValue = this.ipSource.getText();
    } else {
      iniVal = this.ipSource.getText();
    }

    String newValue = midlet.requestInput(iniVal, 160);
    this.ipSource.setText(newValue);

    if ((showFrame) && (!oldValue.equals(newValue))) {
      this.ipSource.setVisible(false);
    }

    return 0;
  }

  /**
   * Returns 3 when a visible, highlighted field only needs a redraw. An SMS returns 0 when sent
   * and 1 when not. tel: returns 2 when openPlatformUrl gives true and 0 otherwise. Web schemes
   * return 1 after polling when it gives true and 0 otherwise. A missing connection returns 1, and
   * any other scheme returns 2.
   */
  private int handleLink(PlaybackController midlet, RequestState source) {
    boolean smsSend = false;
    int ret = 0;
    if (this.url.startsWith("sms:")) {
      if ((this.ipSource != null) && (this.ipSource.isVisible()) && (this.ipSource.isHighlighted()))
      {
        midlet.refreshView();
        ret = 3;
      } else {
        smsSend = sendSms(midlet);
        if (smsSend) {
          if (this.next != null) {
            this.next.execute(midlet, source);
          }
          ret = 0;
        } else {
          ret = 1;
        }
      }
    } else if (this.url.startsWith("tel:")) {
      try {
        smsSend = midlet.openPlatformUrl(this.url);

        if (!smsSend)
          ret = 0;
        else
          ret = 2;
      }
      catch (ConnectionNotFoundException e) {
        ret = 1;
      }
    } else if ((this.url.startsWith("http:")) || (this.url.startsWith("https:")) || (this.url.startsWith("ftp:")))
    {
      if ((this.ipSource != null) && (this.ipSource.isVisible()) && (this.ipSource.isHighlighted()))
      {
        midlet.refreshView();
        ret = 3;
        return ret;
      }
      // Here the chained action runs before the link opens. For SMS it runs only after a
      // successful send.
      if (this.next != null) {
        this.next.execute(midlet, source);
      }
      StringBuffer urlData = buildUrl(this.valueContent, this.ipSource);

      if ((urlData != null) && (urlData.length() > 0)) {
        // this.url is overwritten, when the built text is not empty, with text built from
        // valueContent and the item, not from the previous url.
        this.url = urlData.toString();
      }
      try
      {
        smsSend = midlet.openPlatformUrl(this.url);
        if (!smsSend)
          ret = 0;
        else {
          ret = 1;
          midlet.pollPlatform();
        }
      }
      catch (ConnectionNotFoundException e) {
        ret = 1;
      }
    } else {
      ret = 2;
    }

    return ret;
  }

  /**
   * Builds an APP_ID, TRM_TP, CHN_ID and INT_ID form body, with each value encoded using the
   * session id. VAL_CT is added only when valueContent is set. An empty, highlighted field redraws
   * the view and returns 1 without posting.
   */
  private int sendQuery(PlaybackController midlet)
  {
    StringBuffer params = new StringBuffer();
    params.append("APP_ID=");
    params.append(UrlEncoder.encode(this.clientInfo.appId, this.sessionId));

    params.append("&");
    params.append("TRM_TP=");
    params.append(UrlEncoder.encode(this.clientInfo.terminalType, this.sessionId));

    params.append("&");
    params.append("CHN_ID=");
    params.append(UrlEncoder.encode(this.clientInfo.channelId, this.sessionId));

    params.append("&");
    params.append("INT_ID=");
    params.append(UrlEncoder.encode(this.interactionId, this.sessionId));

    if (this.valueContent != null) {
      params.append("&");
      params.append("VAL_CT=");
      params.append(UrlEncoder.encode(this.valueContent, this.sessionId));
    }

    if (this.ipSource != null) {
      if (((this.ipSource.getText() == null) || (this.ipSource.getText().length() == 0)) && (this.ipSource.isHighlighted()))
      {
        midlet.refreshView();
        return 1;
      }
      params.append("&");
      params.append("VAL_IP=");
      params.append(UrlEncoder.encode(this.ipSource.getText(), this.sessionId));
    }

    midlet.postForm(this.url, params.toString(), this.clientInfo.appId);

    return 0;
  }

  /**
   * An empty, highlighted field only redraws the view and returns false. Otherwise the body is cut
   * to 160 characters and sent to the url with its "sms:" prefix removed; for example, "sms:12345"
   * sends to "12345".
   */
  private boolean sendSms(PlaybackController midlet) {
    boolean ret = false;
    StringBuffer bodyBuffer = buildUrl(this.valueContent, this.ipSource);
    if ((this.ipSource != null) && (this.ipSource.isHighlighted()) && ((this.ipSource.getText() == null) || (this.ipSource.getText().length() == 0)))
    {
      midlet.refreshView();
    }
    else {
      if (bodyBuffer.length() > 160) {
        bodyBuffer.setLength(160);
      }
      String tmpurl = this.url.substring("sms:".length(), this.url.length());

      ret = midlet.sendData(tmpurl, bodyBuffer.toString());
    }
    return ret;
  }

  // Replaces the "%%key%%" placeholder of the template with the item's text
  private static StringBuffer buildUrl(String template, FramedTextItem item) {
    // With both template and item null the buffer stays empty. An empty template with no item
    // gives the encoded empty string.
    StringBuffer smsBody = new StringBuffer();
    if (((template == null) || (template.length() == 0)) && (item != null)) {
      smsBody.append(item.getText());
    }
    else if ((template != null) && (item == null)) {
      smsBody.append(UrlEncoder.encodeLiteral(template));
    }
    else if ((template != null) && (item != null)) {
      String token = new StringBuffer().append("%%").append(item.getTitle()).append("%%").toString();

      // For example, "a%%k%%b" with key "k" and text "x" gives encoded "a", then "x", then encoded
      // "b". Without the token, the template is encoded as a whole.
      int tokenIndex = template.indexOf(token);
      if (tokenIndex < 0) {
        smsBody.append(UrlEncoder.encodeLiteral(template));
        return smsBody;
      }
      // Only the first placeholder is replaced. The item's text is inserted without encoding,
      // while the template parts around it are encoded.
      smsBody.append(UrlEncoder.encodeLiteral(template.substring(0, tokenIndex)));
      smsBody.append(item.getText());
      smsBody.append(UrlEncoder.encodeLiteral(template.substring(tokenIndex + token.length(), template.length())));
    }

    return smsBody;
  }

  public final void setTitle(String title) {
    this.title = title;
  }
  public final String getTitle() { return this.title; }

  public final void setIpSource(FramedTextItem item) {
    this.ipSource = item;
  }

  public final void setLabel(String indexString) {
    this.label = indexString;
  }

  public final String getLabel() { return this.label; }


  public final void setClientInfo(RequestContext info)
  {
    this.clientInfo = info;
  }

  public final String toString() {
    return super.toString();
  }
}
