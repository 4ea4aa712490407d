package com.nokia.mid.appl.emcl2;

/**
 * Settings of one account. The fields keep these defaults until loadProtocolProperty parses a
 * "NAME=value;" system property into them.
 */
public class MailSettings 
{
  // Identifier built from the host and user name
  public String displayName = "null";
  
  public boolean useSsl = false;
  
  //The application name
  public String appName = "";
  
  //Boolean to indicate if the account is POP3 or IMAP4 (default)
  public boolean isPop3 = false;
  
  //The personal name in the "From:"
  public String personalName = "";
  
  //The email address in the "From: (name)<email@host>"
  public String fromAddress = "";
  
  //The email address in the "Reply-To: (name)<email@host>"
  public String replyTo = "";
  
  //Login in RCV
  public boolean authEnabled = false;
  
  //Host address in RCV
  public String host = "";
  
  //Port in RCV
  public int port = 143;
  
  //User name to log into the host in RCV
  public String userName = "";
  
  //Password to log into the host in RCV
  public String password = "";
  
  //The number of messages that can be downloaded (fetched) initially
  public int maxMessages = 30;
  
  //Set unless the retrieve method is LATEST
  public boolean retrieveAll = false;
  
  //The host address for the SMTP (send mail)
  public String sendHost = "";
  
  //The port of the SMTP host
  public int sendPort = 25;
  
  //Login in SMTP
  public boolean sendAuth = false;
  
  //User name to log into the host in SMTP
  public String sendUserName = "";
  
  //Password to log into the host in SMTP
  public String sendPassword = "";
  
  //If the email account has been saved with a signature
  public boolean hasSignature = false;
  
  //The maximum size of the signature is 400 characters
  public String signature = "";
  
  //Debug Message
  public static boolean debugEnabled = true;
  
  public static boolean trace = false;
  
  public MailSettings()
  {
    
  }
  /**
   * Load the send or receive protocol settings from the system properties
   */
  public static MailSettings loadProtocolProperty(MailSettings pMailsettings, boolean sendAuth)
  {
    // sendAuth selects the send protocol property; it does not enable authentication. A missing or
    // empty property leaves the fields unchanged.
    String emailProtocol = "";
    if(sendAuth)
      emailProtocol = System.getProperty("com.nokia.mid.settings.email-send-protocol");
    else
      emailProtocol = System.getProperty("com.nokia.mid.settings.email-receive-protocol");
    
    if(emailProtocol != null && emailProtocol.length() > 0)
    { 
      parseSettings(pMailsettings,emailProtocol,sendAuth);
    }
    
    // displayName is recomputed even when nothing was parsed. Accounts whose host and user name
    // have the same character sum share it.
    pMailsettings.displayName = MailUtil.hashPair(pMailsettings.host,pMailsettings.userName);
    return pMailsettings;
  }
  
  /**
   * Parse a "NAME=value;" settings string
   * 
   * @param pSettings
   * @param pTlv
   * @param pSendAuth
   */
  private static void parseSettings(MailSettings pSettings, String pTlv, boolean pSendAuth)
  {
    // State 0 skips blanks and ';' before a name. State 1 reads the name up to '=', and a line
    // break there drops the name. State 2 reads the value up to ';' or the end of the text, so a
    // value cannot contain ';'. "APPADDR/ADDR=mail.x;PORT/PORTNBR=993" sets host "mail.x" and port
    // 993 when receiving.
    int state = 0;
    int fieldStart = 0;
    int fieldFinish = 0;
    String name = null;
    String value = null;
    
    int length = pTlv.length();
    char pValue2;
    for(int index=0;index<length;index++)
    {
      switch(state)
      {
        case 0:
          pValue2 = pTlv.charAt(index);
          switch(pValue2)
          {
            case '\n':
            case '\r':
            case ' ':
            case ';':
                break;
            default:
              fieldStart = index;
              state = 1;
              break;
          }
          
          break;
        case 1:
          switch(pTlv.charAt(index))
          {
            case '\n':
            case '\r':
              state = 0;
          break;
            
            case '='     :
                    fieldFinish    = index;
                    state         = 2;
                    break;  
          }
          break;
        case 2:
            pValue2       = pTlv.charAt(index);
           
           
            // A '=' as the very last character leaves no input for state 2, so that setting is
            // dropped.
            if(pValue2 == ';' || index == length - 1)
            {
              if(fieldStart <= length && fieldFinish <= length)
              {
                name = pTlv.substring(fieldStart, fieldFinish).trim();
                int valueEndIndex = index;
                // Names are matched upper-case, while values keep their case.
                name = name.toUpperCase();
                // At the end of the text, the last character belongs to the value unless it is a
                // separator.
                if(index == length - 1 && pValue2 != '\n' && pValue2 != '\r'&& pValue2 != ';')
                {
                  valueEndIndex++;
                }
                
                value = pTlv.substring(fieldFinish + 1, valueEndIndex).trim();
                // Signature and From may hold 400 characters; every other value is cut to 80.
                if(name.equals("APPLICATION/SIGNATURE") || name.equals("APPLICATION/FROM"))
                {
                  if(value.length() > 400)
                  {
                    value = value.substring(0, 400);
                  }
                }
                else if(value.length() > 80)
                {
                  value = value.substring(0, 80);
                }
                
                applySetting(pSettings,name,value,pSendAuth);
              }
              
              state = 0;
              value = null;
              name = null;
            }
          
          break;
      }
    }
    
  }
  
  /**
   * Apply one named setting
   * 
   * @param pSettings
   * @param pname
   * @param pvalue
   * @param pIsSending
   */
  private static void applySetting(MailSettings pSettings,
                                   String pname,
                                   String pvalue,
                                   boolean pIsSending)
  {
    // An exception drops only this one setting.
    try
    {
      //APPLICATiON SETTINGS
      if(pname.equals("APPLICATION/APPID"))
      {
        // The ids match the POP3 and IMAP4 port numbers. Any other value leaves isPop3 unchanged.
        if(pvalue.equals("110"))
        {
          pSettings.isPop3 = true;
        }
        else if(pvalue.equals("143"))
        {                         
          pSettings.isPop3 = false;
        }
      }
      else if(pname.equals("APPLICATION/NAME"))
      {
          pSettings.appName = pvalue;                               
      }
      //login for POP3 and IMAP4 or SMTP auth
      else if(pname.equals("APPAUTH/AAUTHNAME"))
      {
          if(pIsSending)
            pSettings.sendUserName = pvalue;
          else
            pSettings.userName = pvalue;
      }
      else if(pname.equals("APPAUTH/AAUTHSECRET"))
      {
          if(pIsSending)
            pSettings.sendPassword = pvalue;
          else
            pSettings.password = pvalue;
      }
      //Host address for POP3 IMAP4 or SMTP
      else if(pname.equals("APPADDR/ADDR"))
      {
          if(pIsSending)
            pSettings.sendHost = pvalue;
          else
            pSettings.host = pvalue;
      }
      //Port for POP3, IMAP4 or SMTP
      else if(pname.equals("PORT/PORTNBR"))
      {
        // An unparsable port keeps the previous value.
        try
        {          
          if(pIsSending)
            pSettings.sendPort = Integer.parseInt(pvalue);
          else
            pSettings.port = Integer.parseInt(pvalue);
        }
        catch(Exception e){}
                                 
      }
      //Max number of MTR
      else if(pname.equals("APPLICATION/MAIL-TO-RETRIEVE") || pname.equals("APPLICATION/MTR"))
      {
        try
        {
          pSettings.maxMessages = Integer.parseInt(pvalue);
          // A negative count becomes 1 and a count above 50 becomes 50; 0 is kept.
          if(pSettings.maxMessages < 0)
          {
            pSettings.maxMessages = 1;
          }
          if(pSettings.maxMessages > 50)
          {
            pSettings.maxMessages = 50;
          }
        }
        catch(Exception e){}
      }
      //From Address
      else if(pname.equals("APPLICATION/FROM"))
      {
        parseFromHeader(pSettings, pvalue);
      }
      //Reply-to address
      else if(pname.equals("APPLICATION/REPLY-TO-ADDRESS") || pname.equals("APPLICATION/RT-ADDR"))
      {
        pSettings.replyTo = pvalue;
      }
      //eMail retrieve method
      else if(pname.equals("APPLICATION/RETRIEVE-METHOD") || pname.equals("APPLICATION/RM"))
      {
        // Anything other than exactly "LATEST" means retrieve all, so "latest" also retrieves all.
        pSettings.retrieveAll = !pvalue.equals("LATEST");
      }
      //Auth enabled
      else if(pname.equals("APPAUTH/AAUTHTYPE"))
      {
        // Any non-empty type turns authentication on. Nothing here turns it off.
        if(pvalue.length() > 0)
        {
          if(pIsSending)
            pSettings.sendAuth = true;
          else
            pSettings.authEnabled = true;
        }
      }
      //Signature
      else if(pname.equals("APPLICATION/SIGNATURE"))
      {
        pSettings.signature = "";
        if(pvalue != null && pvalue.length() > 0)
        {
          pSettings.signature = pvalue;
        }
        // hasSignature is set even when the value is empty.
        pSettings.hasSignature = true;
      }
    }
    catch(Exception e){}
  }
  public static void parseFromHeader(MailSettings aSettings, String aFrom)
  {
      final int INIT_STATE = 0;
      final int BEFORE_ANGLE_STATE = 1;
      final int ENTIRE_ADDR_STATE = 2;
      final int PERSONAL_STATE = 3;

      int state = INIT_STATE;
      int i = 0;
      int lastStartAngleAddr = -1;
      int lastStartQuotedPersonal = -1;

      for(i=0; i<aFrom.length(); i++) {

          switch(state)
          {
          case INIT_STATE:
              if(aFrom.charAt(i)=='\"' ) {
                  state = PERSONAL_STATE;
                  lastStartQuotedPersonal = i;
              }
              else if (aFrom.charAt(i)=='<') {
                  lastStartAngleAddr = i;
                  state = ENTIRE_ADDR_STATE;
              }
          break;

          case PERSONAL_STATE:
              if(aFrom.charAt(i)=='\"') {
                  state = BEFORE_ANGLE_STATE;
                  if (lastStartQuotedPersonal +1 < aFrom.length() && lastStartQuotedPersonal>=0)
                  aSettings.personalName = aFrom.substring(lastStartQuotedPersonal+1, i);
              }
          break;

          case BEFORE_ANGLE_STATE:
              if(aFrom.charAt(i)=='<') {
                  state = ENTIRE_ADDR_STATE;
                  lastStartAngleAddr = i;
              }
          break;

          case ENTIRE_ADDR_STATE:
              if(aFrom.charAt(i)=='>') {
                  if(lastStartAngleAddr +1 < aFrom.length() && lastStartAngleAddr>=0 )
                  {
                      lastStartAngleAddr++;
                      aSettings.fromAddress = aFrom.substring(lastStartAngleAddr, i);
                  }

                  // lastStartAngleAddr was just moved past '<', so lastStartAngleAddr - 1 is the
                  // position of '<'.
                  if(lastStartQuotedPersonal==-1 && lastStartAngleAddr-1 >1)
                      //... the whole name belongs to be the personal
                      aSettings.personalName = aFrom.substring(0, lastStartAngleAddr-1).trim();
              }
          break;
          }
      }

      //... the plain e-mail addr
      if (lastStartQuotedPersonal==-1 && lastStartAngleAddr==-1)
          aSettings.fromAddress = aFrom;
      }
    
    
}
