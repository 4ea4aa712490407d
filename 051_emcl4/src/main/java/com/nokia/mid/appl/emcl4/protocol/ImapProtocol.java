package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.storage.StorageException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Provides communication with IMAP server. This class also buffers
 * IMAP response and converts this buffer to message data/ header/
 * data part.
 */
public final class ImapProtocol {

   /**
    * This is a shared response buffer. Each read overwrites it, so anything parsed from one
    * response must be used before the next command.
    */
   byte[] buffer;

   Vector tokens;
   Vector attributes;

   private boolean fetching = false;

   private int commandCounter;
   private String lastTag;


   private InputStream input;
   private OutputStream output;
   private ResponseCache reader;
   private TransferController listener;
   private MailAccount account;

   public int messageCount;

   private int searchCount;
   private int literalSize;

   private int partCount;
   private int textPartCount;
   /**
    * Each part takes six strings, in the order shown, and partFieldCount indexes them. Part n
    * starts at n*6.
    */
   private Vector bodyParts; // mime+charset+encoding+name+partNum+size
   private int partFieldCount = 6;

   private long totalSize;

   private int bytesRead;

   private boolean done;
   private boolean endOfParts = false;

   /**
    * The last 128 bytes received, used to find a closing tag that was split across reads.
    */
   private byte[] tailBuffer = new byte[128];

   boolean supportsCramMd5 = false;
   boolean supportsLogin = false;
   boolean supportsPlain = false;
   boolean supportsDigestMd5 = false;

   /**
    * Constructor for IMAP protocol class.
    * @param inputStream
    * @param outputStream
    */
   public ImapProtocol(
       InputStream inputStream,
       OutputStream outputStream,
       TransferController controller)
           throws IOException, ProtocolException {
      partCount = 0;
      textPartCount = 0;
      totalSize = 0;
      bytesRead = 0;
      done = false;
      partCount = 0;
      input = inputStream;
      output = outputStream;
      listener = controller;

      buffer = new byte[SettingsStore.retrieveBufferSize];
      messageCount = -1;
      commandCounter = 0;
      int length = 0;
      // Greeting
      if (listener.secure) {
         // reader exists only when the transfer is secure, and every readBytes call goes through
         // it.
         if (reader == null) {
            reader = new ResponseCache(inputStream, outputStream,
                controller, buffer);
         }
         length = readBytes(length, 0, null);
      } else {
         length = readResponse(length, 0, null);
      }
   }

   /**
    * Retrieves server authentication methods and returns true if server
    * supports any of LOGIN, PLAIN, CRAM-MD5 or DIGEST-MD5.
    * @return
    */
   private boolean hasAuthMechanisms() {
      try {
         // The four flags stay set after this call so that login can choose a mechanism from them.
         int len = sendCommand(" CAPABILITY");
         supportsLogin = AppUtils.indexOfIgnoreCase(buffer, "AUTH=LOGIN",
                0, len) > -1;
         supportsPlain = AppUtils.indexOfIgnoreCase(buffer, "AUTH=PLAIN",
                0, len) > -1;
         supportsCramMd5 = AppUtils.indexOfIgnoreCase(buffer, "AUTH=CRAM-MD5",
             0, len) > -1;
         supportsDigestMd5 = AppUtils.indexOfIgnoreCase(buffer,
             "AUTH=DIGEST-MD5", 0, len) > -1;
         
      } catch (IOException e) {
         return false;
      } catch (ProtocolException e) {
         return false;
      }
      if (supportsCramMd5 || supportsLogin || supportsPlain
             || supportsDigestMd5) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Makes a login on IMAP server and
    * selects default folder (INBOX).
    * @param account
    *        User account for processed email account.
    * @throws IOException
    * @throws ProtocolException
    */
   public final void login(MailAccount account)
           throws IOException, ProtocolException {
      // account must be set before any command is sent, because sendCommand reads
      // account.receiveSsl.
      this.account = account;

      // 0: plain LOGIN command
      if (this.account.receiveAuthType == 0) {
         try {
            sendCommand(new StringBuffer().append(" LOGIN \"")
                    .append(AppUtils.escapeQuotesAndBackslashes(
                    this.account.receiveAuthName)).append("\"")
                    .append(" \"").append(
                    AppUtils.escapeQuotesAndBackslashes(
                        this.account.receiveAuthSecret))
                    .append("\"").toString());
         } catch (ProtocolException ex) {
            ex.code = 1;
            throw ex;
         }
      }

      // 1: pick the mechanism from the server capabilities
      if (this.account.receiveAuthType == 1) {

         if (hasAuthMechanisms()) {
            // The messages from each failed mechanism are collected one per line and reported
            // together if the final LOGIN also fails.
            String errors = "";
            boolean authenticated = false;
            // The mechanisms are tried in a fixed order: DIGEST-MD5, CRAM-MD5, LOGIN, then PLAIN.
            // The first one that succeeds stops the sequence.
            if (supportsDigestMd5) {
               try {
                  authenticateDigestMd5(this.account);
                  authenticated = true;
               } catch (ProtocolException e) {
                  errors += e.message + "\n";
               }
            }
            if (supportsCramMd5 && !authenticated) {
               try {
                  authenticateCramMd5(this.account);
                  authenticated = true;
               } catch (ProtocolException e) {
                  errors += e.message + "\n";
               }
            }
            if (supportsLogin && !authenticated) {
               try {
                  authenticateLogin(this.account);
                  authenticated = true;
               } catch (ProtocolException e) {
                  errors += e.message + "\n";
               }
            }
            if (supportsPlain && !authenticated) {
               try {
                  authenticatePlain(this.account);
                  authenticated = true;
               } catch (ProtocolException e) {
                  errors += e.message + "\n";
               }
            }
            if (!authenticated) {
               try {
                  sendCommand(new StringBuffer().append(" LOGIN \"")
                          .append(AppUtils.escapeQuotesAndBackslashes(
                          this.account.receiveAuthName)).append("\"")
                          .append(" \"").append(
                          AppUtils.escapeQuotesAndBackslashes(
                              this.account.receiveAuthSecret))
                          .append("\"").toString());
               } catch (ProtocolException ex) {
                  errors += ex.message;
                  // Code 22 means all available mechanisms and plain LOGIN failed. The message
                  // lists every error.
                  ex = new ProtocolException(22, errors);
                  throw ex;
               }
            }
         } else {
            // The server listed none of the four mechanisms, or CAPABILITY failed, so only the
            // LOGIN command is tried.
            try {
               sendCommand(new StringBuffer().append(" LOGIN \"")
                       .append(AppUtils.escapeQuotesAndBackslashes(
                           this.account.receiveAuthName)).append("\"")
                       .append(" \"").append(
                           AppUtils.escapeQuotesAndBackslashes(
                              this.account.receiveAuthSecret))
                       .append("\"").toString());
            } catch (ProtocolException ex) {
               ex.code = 1;
               throw ex;
            }
         }
      } else if (this.account.receiveAuthType == 16) {
         try {
            authenticateDigestMd5(this.account);
         } catch (ProtocolException ex) {
            ex.code = 4;
            throw ex;
         }
      } else if (this.account.receiveAuthType == 15) {
         try {
            authenticateCramMd5(this.account);
         } catch (ProtocolException ex) {
            ex.code = 4;
            throw ex;
         }
      } else if (this.account.receiveAuthType == 10) {
         try {
            authenticateLogin(this.account);
         } catch (ProtocolException ex) {
            ex.code = 4;
            throw ex;
         }
      }else if (this.account.receiveAuthType == 11){
          try {
            authenticatePlain(this.account);
         } catch (ProtocolException ex) {
            ex.code = 4;
            throw ex;
         }
      }

      int len = sendCommand(" SELECT INBOX");
      // Parse new message count
      //* 4 EXISTS
      int index;
      int spaceIndex;
      // The count is the number just before EXISTS. Example: for "* 4 EXISTS", spaceIndex is 3 and
      // startIndex is 1, so the digits at index 2 give 4. If no EXISTS line is found, messageCount
      // stays at -1.
      if ((index = AppUtils.indexOfIgnoreCase(buffer, "EXISTS",
          0, len)) > -1
          && (spaceIndex = AppUtils.lastIndexOfChar(buffer, ' ', index)) > -1) {
         int startIndex = AppUtils.lastIndexOfChar(buffer, ' ', spaceIndex - 1);
         messageCount = AppUtils.parseDigits(
             buffer, startIndex + 1, spaceIndex - 1);
      }
   }

    /**
     * Authenticates IMAP account using PLAIN mechanism.
     * @param mailAccount User account for processed email account.
     * @throws java.io.IOException
     * @throws com.nokia.mid.appl.emcl4.protocol.ProtocolException
     */
    private void authenticatePlain(MailAccount mailAccount) throws IOException, ProtocolException {
        // SASL PLAIN is the user name and the secret, each preceded by NUL, all base64 encoded.
        String encPwd = SaslDigestMd5.base64Encode("\0"+mailAccount.receiveAuthName+"\0"+mailAccount.receiveAuthSecret);
        // The server answers with a "+" continuation, which sendCommand returns without waiting
        // for the tag.
        sendCommand(" AUTHENTICATE PLAIN");
        writeLine(encPwd);
        int len = readResponse(0, 0, lastTag);
        int index = 0;
        // A BAD anywhere in the response takes precedence. NO is searched only when there is no
        // BAD.
        index = AppUtils.indexOfIgnoreCase(buffer, "BAD ", index, len);
        int index1 = -1;
        if (index <= -1) {
            index1 = AppUtils.indexOfIgnoreCase(buffer, "NO ", 0, len);
        }
        if (index > -1 || index1 > -1) {
            index = Math.max(Math.max(index, index1), 0);
            throw new ProtocolException(
                    4,
                    new String(buffer, index, len - index));
        }
        // Password is okay
        SaslDigestMd5.resetNonceCount();
    }
    /**
     * Authenticates IMAP account using LOGIN mechanism.
     * @param mailAccount User account for processed email account.
     * @throws java.io.IOException
     * @throws com.nokia.mid.appl.emcl4.protocol.ProtocolException
     */
    private void authenticateLogin(MailAccount mailAccount) throws IOException, ProtocolException {
        sendCommand(" AUTHENTICATE LOGIN");
        String encUserName=SaslDigestMd5.base64Encode(mailAccount.receiveAuthName);
        writeLine(encUserName);
        // This reads the server's second prompt, which asks for the password.
        this.readResponse(0, 0,null);
        String encPwd=SaslDigestMd5.base64Encode(mailAccount.receiveAuthSecret);
        writeLine(encPwd);
        int len = readResponse(0, 0, lastTag);
        int index = 0;
        index = AppUtils.indexOfIgnoreCase(buffer, "BAD ", index, len);
        int index1 = -1;
        if (index <= -1) {
            index1 = AppUtils.indexOfIgnoreCase(buffer, "NO ", 0, len);
        }
        if (index > -1 || index1 > -1) {
            index = Math.max(Math.max(index, index1), 0);
            throw new ProtocolException(
                    4,
                    new String(buffer, index, len - index));
        }
        // Password is okay
        SaslDigestMd5.resetNonceCount();
    }

   /**
    * Authenticates IMAP account using DIGEST-MD5 mechanism.
    * @param mailAccount User account for processed email account.
    * @throws java.io.IOException
    * @throws com.nokia.mid.appl.emcl4.protocol.ProtocolException
    */
   private void authenticateDigestMd5(MailAccount mailAccount)
           throws IOException, ProtocolException {
      String response = "";

      // Greeting
      int writeCounter = 2;
      int len = sendCommand(" AUTHENTICATE DIGEST-MD5");
      response = new String(buffer, writeCounter, len - writeCounter);

      // Passed argument is challenge from server
      String challenge = SaslDigestMd5.base64Decode(response);

      SaslDigestMd5.parseChallenge(challenge);
      String encBuffer = SaslDigestMd5.base64Encode(
          SaslDigestMd5.createDigestResponse(mailAccount,
          (byte) 2));
      writeLine(encBuffer);
      // The empty line is sent right after the response, without reading the server's next
      // continuation first.
      writeLine("");
      len = readResponse(0, 0, lastTag);
      int index = 0;
      index = AppUtils.indexOfIgnoreCase(buffer, "BAD ",
             index, len);
      int index1 = -1;
      if (index <= -1) {
         index1 = AppUtils.indexOfIgnoreCase(buffer, "NO ",
                0, len);
      }
      if (index > -1 || index1 > -1) {
         index = Math.max(Math.max(index, index1), 0);
         throw new ProtocolException(4,
             new String(buffer, index, len - index));
      }
      // Password is okay
      SaslDigestMd5.resetNonceCount();
   }

   /**
     * Authenticates IMAP account using CRAM-MD5 authentication mechanism.
     * @param mailAccount User account for processed email account.
     * @throws java.io.IOException
     * @throws com.nokia.mid.appl.emcl4.protocol.ProtocolException
     */
    private void authenticateCramMd5(MailAccount mailAccount) throws IOException, ProtocolException {
        String response = "";
        // Greeting
        int writeCounter = 2;
        int len = sendCommand(" AUTHENTICATE CRAM-MD5");
        response = new String(buffer, writeCounter, len - writeCounter);
        // Passed argument is challenge from server
        String challenge = SaslDigestMd5.base64Decode(response);
        // The reply is the user name, a space, and the HMAC-MD5 of the challenge keyed with the
        // secret, all base64 encoded.
        String encBuffer = SaslDigestMd5.base64Encode(mailAccount.receiveAuthName + " " + SaslDigestMd5.hmacMd5(
                mailAccount.receiveAuthSecret.getBytes(), challenge.getBytes()));
        writeLine(encBuffer);
        // Read response
        len = readResponse(0, 0,null);
        if (AppUtils.isCharAt(buffer, '+', 0)) {
            writeLine("");
            len = readResponse(0, 0, lastTag);
        }
        int index = 0;
        index = AppUtils.indexOfIgnoreCase(buffer, "BAD ",
                index, len);
        int index1 = -1;
        if (index <= -1) {
            index1 = AppUtils.indexOfIgnoreCase(buffer, "NO ",
                    0, len);
        }
        if (index > -1 || index1 > -1) {
            index = Math.max(Math.max(index, index1), 0);
            throw new ProtocolException(4,
                    new String(buffer, index, len - index));
        }
        // Password is okay
        SaslDigestMd5.resetNonceCount();
    }

   /**
    * Method for discarding data from tail buffer.
    */
   private void resetTail() {
      bytesRead = 0;
      for (int i = 0; i < tailBuffer.length; i++) {
         // -1 is used so that leftover bytes from an earlier response cannot form a tag match.
         tailBuffer[i] = -1;
      }
   }

   /**
    * Searches for unseen messages and stores up to numMessages of their
    * ids into the given array.
    * @return Unseen message count.
    * @throws IOException
    */
   private int searchMessages(int numMessages, int[] ids) throws IOException {
      int indexResp;
      int len = 0;
      int sentinel2 = 0;
      int numFound = 0;
      done = false;
      int tail = 0;
      int head = 0;
      boolean containsMessageTag = false;
      int lastCharIndex = -2;
      String command = "SEARCH UNSEEN";

      // SEARCH uses the fixed tag "AAA", so commandCounter is not advanced and it does not count
      // as a tagged sendCommand.
      writeLine("AAA "+command);
      searchCount = 0;
     
      do {
         len = account.receiveSsl ?
            reader.readUntil(0, 0, "AAA ") : readResponse(0, 0, "AAA ");
         // len = response length
         done = responseComplete(buffer, "AAA ");
         // * SEARCH 1620 1621
         if (!containsMessageTag) {
            if ((lastCharIndex = AppUtils.indexOfIgnoreCase(buffer,
                 "* SEARCH", 0, len)) > -1) {
               // If the first read contains no "* SEARCH" line, lastCharIndex is still below zero
               // and the method returns 0 unseen messages.
               containsMessageTag = true;
               // Move index into the "* SEARCH" token
               lastCharIndex += 6;
            } else if (lastCharIndex < 0) {
               // It was empty response.
               return 0;
            }
         }
         if (lastCharIndex > 0) {
            // Parse the ids backwards from the tagged response
            indexResp = AppUtils.indexOfIgnoreCase(buffer, "AAA ",
                0, len);
            // Ids are parsed backwards, from the tagged line toward "SEARCH", so the newest ids
            // are stored first. Example: "* SEARCH 5 7\r\nAAA OK" stops at index 6, the 'C' of
            // SEARCH, and gives ids [7, 5]. The offset of 6 leaves room for state 2 to store the
            // first id after its leading space.
            int index = indexResp;
            while (index > lastCharIndex) {
               switch (sentinel2) {
                  case 0: {
                     if ((buffer[index] >= '0' && buffer[index] <= '9')) {
                        sentinel2 = 1;
                        tail = index + 1;
                     }
                     index--;
                     break;
                  }
                  case 1: {
                     if (!(buffer[index] >= '0' && buffer[index] <= '9')) {
                        sentinel2 = 2;
                        head = index + 1;
                     }
                     index--;
                     break;
                  }
                  case 2: {
                     sentinel2 = 0;
                     searchCount++;
                     // searchCount counts every id, but only the first numMessages of them are
                     // stored, so the return value can exceed the array length.
                     if (searchCount <= numMessages) {
                        ids[numFound] = AppUtils.parseDigits(buffer, head, tail);
                        numFound++;
                     }
                     if (numFound == numMessages) {
                        // Setting the index to 0 ends the scan once the array is full.
                        index = 0;
                     }
                     break;
                  }
               }
            }
         }
      } while (!done);
      return searchCount;
   }

     public final void fetchSizes(int numMessages,int[] ids,int[] sizes, boolean useID) throws IOException {
        int writeCounter = 0;
        String tag = "A" + commandCounter++;
        String successTag = tag + " OK";
        // Sizes for all messages are requested. parseSizeResponses keeps only the ones whose
        // message number is in ids.
        String command = tag+(useID?" UID":"")+" FETCH 1:* (RFC822.SIZE)";
        writeLine(command);
        resetTail();
        parseSizeResponses(numMessages,ids,sizes,successTag,"RFC822.SIZE");
        if (account.receiveSsl) {
          readBytes(0,0,null);
        }
  }
     
   /**
    * Fetches a message from IMAP server: optionally its header first,
    * then the body parts selected from its body structure.
    * @param message target message
    * @param uidRange message number or UID
    * @param size total size used for progress
    * @param peekMode true to use UID FETCH
    * @param fetchHeaders true to fetch the header first
    */
    public final void fetchUids(MimeMessage message, String uidRange, long size, boolean peekMode, boolean fetchHeaders) throws IOException, StorageException, ProtocolException {
        fetching = true;
        // bodyParts, tokens and attributes exist only during this call, and fetchBodyParts depends
        // on them.
        bodyParts = new Vector();
        tokens = new Vector();
        attributes = new Vector();
        partCount = 0;
        bytesRead = 0;
        if (fetchHeaders) {
            fetchHeaders(message, uidRange, size, peekMode);
        }
        fetchBodyParts(message, uidRange, size, peekMode);
        fetching = false;
        bodyParts = null;
        tokens = null;
        attributes = null;
        System.gc();
    }
   public final void fetchHeaders(MimeMessage message, String uidRange, long size, boolean uidFetch)
           throws IOException, StorageException, ProtocolException {
      int len = 0;
      totalSize = 10000;
      literalSize = 0;
      fetching = true;
      StringBuffer command = new StringBuffer(100);
      command.append(" (BODY.PEEK[HEADER]");
      command.append(')');

      String tag = "A" + commandCounter++;
      String responseTag = tag + " OK";
      StringBuffer tempBuffer
              = new StringBuffer().append(tag).append(uidFetch ? " UID FETCH " : " FETCH ");
      tempBuffer.append(uidRange).append(command);
      writeLine(tempBuffer.toString());

      int maxIndex = -1;
      int minIndex = -1;
      while (maxIndex <= minIndex) {
         len = account.receiveSsl ? readBytes(0, 0, null) : readResponse(0, 0, null);
         int index1 = AppUtils.indexOfString(buffer, " ", 0, buffer.length - 1);
         AppUtils.indexOfString(buffer, " ", index1 + 1, buffer.length - 1);
         // If command fails - abort
         if (AppUtils.startsWith(buffer, "BAD ", index1 + 1) || AppUtils.startsWith(buffer, "NO ", index1 + 1)) {
            int errorIndex = Math.max(Math.max(
                AppUtils.indexOfIgnoreCase(buffer, "BAD ", index1, buffer.length - 1),
                AppUtils.indexOfIgnoreCase(buffer, "NO ", index1, buffer.length - 1)), 0);
            throw new ProtocolException(1, new String(buffer, errorIndex, buffer.length - 1 - errorIndex));
         }
         minIndex = AppUtils.indexOfChar(buffer, '{', 0, len);
         if (minIndex > -1) {
            maxIndex = AppUtils.indexOfChar(buffer, '}', minIndex, len);
         }
      }
      // The literal size is the number between the braces. Example: "{342}" gives 342 bytes of
      // header data.
      literalSize = AppUtils.parseDigits(buffer, minIndex + 1, maxIndex - 1);
      int remaining = literalSize;

      int lastBufferCount = -1;
      done = false;
      if (account.receiveSsl) {
         do {
            lastBufferCount = this.readBytes(0, remaining, null);
            message.feed(buffer, 0, lastBufferCount, true,
                   false);
            remaining -= lastBufferCount;
            if (remaining == 0) {
               done = true;
            }
         } while (!done);
      } else {
         // In plain mode the loop ends when the literal read sets done, not when remaining reaches
         // 0.
         do {
            lastBufferCount = this.readResponse(0, remaining, null);
            message.feed(buffer, 0, lastBufferCount, true,
                    false);
            remaining -= lastBufferCount;
         } while (!done);

         lastBufferCount = remaining;
      }

      listener.updateProgress(literalSize, size);
      bytesRead = literalSize;
      done = false;
      if (!account.receiveSsl) {
         int maxDistance = 0;
         int minDistance = 0;
         do {
            // Search 100 bytes before and after the current position
            // so that the tag is found if there is one
            minDistance = Math.max(0, lastBufferCount - 100);
            maxDistance = lastBufferCount + 100;
            if (maxDistance > buffer.length) {
               maxDistance = lastBufferCount;
            }
            // Search for tag in the range
            int index = AppUtils.indexOfIgnoreCase(buffer, responseTag,
                    minDistance, maxDistance);
            // Break if tag is found or there is no more data incoming
            if (index != -1) {
               break;
            }
            lastBufferCount = this.readResponse(0, 0, responseTag);
         } while (lastBufferCount >= 0);
      } else {
         // In secure mode, two further reads take in the rest of the FETCH response.
         readBytes(0, 0, null);
         readBytes(0, 0, null);
      }
      fetching = false;
   }
   
   private void fetchBodyParts(MimeMessage message, String uidRange,long size, boolean uid )
           throws IOException, StorageException {
      // Initialize recursion parameters,
      // reset bodyParts field and other
      totalSize=size;
     textPartCount = 0;
     fetchBodyStructure(uidRange,uid);
      
     String command = buildBodyRequest(uidRange,uid);
     if (command.length()>3) {
         writeLine(command);
         parseBodyParts(message);
      }
   }

   /**
    * Fetches the body structure of a message and collects the parts
    * to be downloaded.
    */
   private void fetchBodyStructure(String uidRange, boolean uidFetch)
           throws IOException {
      String command = (uidFetch ? " UID FETCH " : " FETCH ") + uidRange +
              " (FLAGS BODYSTRUCTURE)";
   
      // The fixed tag "XXXX" lets the loop below detect the end of the response in the tail.
      writeLine("XXXX" + command);
      
      ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
      done = false;
      do {
         int len = account.receiveSsl ? readBytes(0,0,null) : readResponse(0, 0, null);
         // The structure can be larger than one read, so every chunk is collected before parsing.
         bodyBuffer.write(buffer, 0, len);
         if (len > tailBuffer.length) {
            System.arraycopy(buffer, len - tailBuffer.length, tailBuffer, 0, tailBuffer.length);
         } else {
            System.arraycopy(buffer,0,tailBuffer,0,len);
         }
      } while (!responseComplete(tailBuffer, "XXXX OK"));
      byte[] responseData = bodyBuffer.toByteArray();
      bodyBuffer.close();
      
      // Searching for body structure in a case insensitive fashion
      int bodyIndex = AppUtils.indexOfIgnoreCase(responseData, "BODYSTRUCTURE ", 0, responseData.length-1);
      
      bodyIndex = bodyIndex + "BODYSTRUCTURE ".length();      
      
      responseData = collapseNestedParens(responseData, bodyIndex, responseData.length - 3);
      Vector partsList = parseBodyStructure(responseData, bodyIndex, responseData.length - 1);
      for (int i = 0; i < partsList.size(); i += 4) {
         int mode = ((Integer) partsList.elementAt(i + 2)).intValue();
         // Only mode-1 entries, which are supported leaf parts, are turned into bodyParts.
         if (mode == 1) {
            parseBodyPart(responseData,((Integer) partsList.elementAt(i)).intValue(),((Integer) partsList.elementAt(i + 1)).intValue(),(String) partsList.elementAt(i + 3));
         }
      }
      System.gc();
   }

    /**
     * Builds the FETCH command for the collected body parts.
     * @return The command, or an empty string if nothing is to be fetched.
     */
    private String buildBodyRequest(String uid, boolean uidFetch) {

        String resultLine = null;
        boolean fetchUIDs = false;
        String curr = "";
        String lastLine = "";
        StringBuffer command = new StringBuffer(100);
        StringBuffer htmlBody = new StringBuffer(20);
        String tag = "A" + commandCounter++;
        String responseTag = tag + " OK";
        StringBuffer tempBuffer =
                new StringBuffer().append(tag).append(uidFetch ? " UID FETCH " : " FETCH ");
        tempBuffer.append(uid);
        command.append(tempBuffer.toString());
        command.append(" (");
        int index = 0;
        // partCount is not reset here, so this must run once per fetchUids call, after bodyParts
        // has been filled.
        while (index < bodyParts.size()) {
            partCount++;
            index += partFieldCount;
        }
        for (int count = 0; count < partCount; count++) {
            int mimeType = partFieldCount * count;
            int charSet = mimeType + 1;
            int encoding = mimeType + 2;
            int name = mimeType + 3;
            int partNum = mimeType + 4;
            int size = mimeType + 5;
            int partSize = Integer.parseInt(
                    (String) bodyParts.elementAt(size));
            String bodyPartNum = (String) bodyParts.elementAt(partNum);

            if (count == 0) {
                // Only the first entry can become the message text. Part number "-1" marks the
                // placeholder and is skipped.
                if (((String) bodyParts.elementAt(mimeType)).toLowerCase().compareTo("text/plain") == 0 && !bodyPartNum.equals("-1")) {
                    if (partSize >= 0) {
                        fetchUIDs = true;
                        command.append("BODY.PEEK[");
                        command.append(bodyPartNum);
                        command.append(']');
                    }
                } else {
                    // An HTML body is fetched only if it has a positive size. It is collected here
                    // and then appended by the next check.
                    if (((String) bodyParts.elementAt(mimeType)).toLowerCase().compareTo("text/html") == 0 && partSize > 0) {
                        fetchUIDs = true;
                        htmlBody.append("BODY.PEEK[");
                        htmlBody.append(bodyPartNum);
                        htmlBody.append(']');
                    }
                }
            }
            if (htmlBody.length() > 0 && partSize > 0) {
                fetchUIDs = true;
                command.append(htmlBody);
                htmlBody.delete(0, htmlBody.length());
            }
            if (bodyParts.elementAt(partNum) != null && bodyParts.elementAt(partNum).toString().length() > 0 &&
                    bodyParts.elementAt(size) != null && Integer.valueOf(bodyParts.elementAt(size).toString()).intValue() > 0 &&
                    bodyParts.elementAt(name) != null && bodyParts.elementAt(name).toString().length() > 0) {
                // Attachments are requested with BODY[...], not BODY.PEEK, so by IMAP rules
                // fetching one sets \Seen on the message. They are requested only when keepCopies
                // is set and the part has a number, a name and a positive size.
                if (account.keepCopies) {
                    if (fetchUIDs) {
                        // The first item in the list gets no leading space. fetchUIDs records that
                        // an item has already been written.
                        command.append(" BODY[");
                    } else {
                        command.append("BODY[");
                        fetchUIDs = true;
                    }
                    command.append(bodyParts.elementAt(partNum));
                    command.append("]");
                }
            }
        }
        command.append(')');
        // An empty string means there is nothing to fetch. fetchBodyParts then sends no command,
        // because it checks for a length greater than 3.
        if (fetchUIDs) {
            return command.toString();
        } else {
            return "";
        }
    }

   /**
    * Stores the given flag action for a message on the IMAP server.
    *
    * @param message number
    * @throws IOException
    * @throws ProtocolException
    */
   public final void setSeenFlag(int id, byte action) 
      throws IOException, ProtocolException {
      storeFlags(action, String.valueOf(id), false);
   }

   /**
    * Method for deleting message from IMAP server.
    * @param id
    *        Id of deleted message.
    * @throws IOException
    * @throws ProtocolException
    */
     public final void deleteMessage(int id)
      throws IOException, ProtocolException {
      // Action 3 only marks the message as \Deleted. By IMAP rules it is removed later, by EXPUNGE
      // or CLOSE.
      storeFlags((byte) 3, String.valueOf(id), false);
   }

     public final void deleteUid(String uid)
      throws IOException, ProtocolException {
      storeFlags((byte) 3, uid, true);
   }

   /**
    * Marks flags to the messages.
    * UID STORE SetUID +FLAGS (\Deleted)
    * @throws IOException
    * @throws ProtocolException
    */
   private void storeFlags(byte action, String idList, boolean uidMode)
      throws IOException, ProtocolException {
      // Prepare command
      String command = (uidMode?" UID":"") + " STORE " + idList;
      // set flag
      switch (action) {
         // Action 1 adds \Seen, 2 removes it and 3 adds \Deleted. Any other value sends STORE with
         // no flag list.
         case 1: {
            command += " +FLAGS (\\SEEN)";
             break;
         }
         case 2: {
            command += " -FLAGS (\\SEEN)";
             break;
         }
         case 3: {
            command += " +FLAGS (\\DELETED)";
            break;
         }
      }

      // Throws back an exception if the server rejects the command
      sendCommand(command);
   }

   /**
    * Reads the fetched body part literals and stores them into the message.
    * @throws java.io.IOException
    */
   private void parseBodyParts(MimeMessage message)
           throws StorageException, IOException {
      int buffLen = 0;
      int start = 0, startParen = 0,
              endParen = 0, len = 0, finalParen = 0;
      boolean matched=false;
      
      
      // Parts are handled in bodyParts order. parts is also advanced inside the loop, both for
      // empty parts and when the response ends early.
      for (int parts = 0; parts < partCount; parts++) {
         done = false;
         endOfParts = false;
         startParen = -1;
         endParen = -1;
         // Read and find starting parenteses
         while (endParen <= startParen) {
             // Read buffer
             buffLen = account.receiveSsl ? readBytes(start, 0, null) :
               readResponse(start, 0, null);
             // A line starting with "-ERR" stops the search for a literal in this part.
             if (AppUtils.startsWithIgnoreCase(buffer, "-ERR",
                  0)) {
               break;
             }
             // Store starting parenteses
             startParen = AppUtils.indexOfChar(buffer, '{', 0, buffLen);
             if (startParen > -1) {
               // Store ending parenteses
               endParen = AppUtils.indexOfChar(
                   buffer, '}', startParen, buffLen);
             }
             start = 0;
             // An empty string before the literal: record the part
             // and continue reading after it
             if (((finalParen = AppUtils.indexOfString(buffer, "\"\"", 0,
                 buffLen)) > 0) && (finalParen < startParen) && startParen > 0) {
                 // An empty string before the literal marks a part with no data. That part is
                 // recorded with length 0 and uses up one slot in bodyParts.
                 int pos;
                 for (pos = startParen - 2; pos > 0 && buffer[pos] != ' '; pos--) {
                 }
                 if (pos > 0) {
                     start = pos;
                     int base = parts * partFieldCount;
                     String mimeType = (String) bodyParts.elementAt(base);
                     String charSet = (String) bodyParts.elementAt(base + 1);
                     String encoding = (String) bodyParts.elementAt(base + 2);
                     String fileName = (String) bodyParts.elementAt(base + 3);
                     String bpNumber = (String) bodyParts.elementAt(base + 4);
                     Integer.parseInt((String) bodyParts.elementAt(base + 5));
                     message.addPartRecord(bpNumber, mimeType, charSet, fileName, encoding, "IMAP-BOUNDARY", message.dataOffset, 0L);
                     parts++;
                 }
             }
             // Check for NULL field
             if (AppUtils.indexOfIgnoreCase(buffer, "NIL", 0, buffLen) > 0) {
                 // A line containing NIL after its first byte, or any line without a literal, ends
                 // the reading of all remaining parts.
                 endParen = -2;
                 startParen = -3;
             }
             // If paren is not found
             // Stop searching
             if (startParen < 0 && endParen < 0) {
               endOfParts = true;
               parts = partCount;
               break;
             }
          }

          matched = false;
          if (!endOfParts) {
             // len=real body structure length
             len = AppUtils.parseBracedNumber(buffer, start, buffLen);
             // The literal belongs to whichever section number it carries, not to the loop
             // position. That number is looked up in the partNum field, which starts at index 4
             // and repeats every 6 entries.
             String bodyPartNumber = AppUtils.extractBodyContent(buffer, start, buffLen);
             if (bodyPartNumber!=null) {
                int index=-1;
                int counter=0;
                for (int i = 4;
                    i < bodyParts.size() && index == -1; i += partFieldCount) {
                   if (((String) bodyParts.elementAt(i)).compareTo(
                       bodyPartNumber) == 0) {
                      index = counter;
                   }
                   counter++;
                }

                if (index != -1) {
                    String mimeType =(String) bodyParts.elementAt(index * partFieldCount);
                    String charSet=(String) bodyParts.elementAt((index * partFieldCount)+1);
                    String encoding=(String) bodyParts.elementAt((index * partFieldCount)+2);
                    String fileName=(String) bodyParts.elementAt((index * partFieldCount)+3);
                    String bpNumber=(String) bodyParts.elementAt((index * partFieldCount)+4);
                    int partSize = Integer.parseInt((String) bodyParts.elementAt((index * partFieldCount)+5));
                   message.addPartRecord(bpNumber,mimeType,charSet,fileName,encoding,"IMAP-BOUNDARY",message.dataOffset,0L);
                   // A zero-size part with an empty literal is stored with no data.
                   if (partSize == 0 && len ==0) {
                      matched = true;
                      // Store empty body part length
                      message.setPartLength(parts, message.dataOffset);
                   } else {
                      // Skipping to body part to read.
                      matched = true;
                      if (len > 0 && !endOfParts) {
                         try {
                           done = false;
                           if (account.receiveSsl) {
                              do {
                                 int lastBufferCount = readBytes(0, len, null);
                                 message.writeChunk(buffer, 0, lastBufferCount,parts);
                                 // The part length is updated after each chunk, so a stored part
                                 // always records the bytes written so far.
                                 message.setPartLength(parts, message.dataOffset);
                                 len -= lastBufferCount;
                                 bytesRead += lastBufferCount;
                                 listener.updateProgress(bytesRead, totalSize);
                                 if (len == 0) {
                                    done = true;
                                 }
                              } while (!done);
                           } else {
                              do {
                                 int lastBufferCount = readResponse(0, len, null);
                                 message.writeChunk(buffer, 0, lastBufferCount,parts);
                                 message.setPartLength(parts, message.dataOffset);
                                 len -= lastBufferCount;
                                 // Update how many bytes have been read
                                 bytesRead += lastBufferCount;
                                 listener.updateProgress(bytesRead, totalSize);
                              } while (!done);
                           }
                        } catch (Exception ex) {
                           // Any failure while reading or storing the part is reported as a
                           // storage error.
                           throw new StorageException(
                               StorageException.ERROR_GENERAL);
                        }
                      } // end of skipping body part to read
                   }
                }
             }
          }
         // A literal that was not matched to a part is read and discarded, so the stream stays
         // aligned with the next part.
         if (!matched) {
            // Skip the data of a part that is not stored
            if (account.receiveSsl) {
               do {
                   len -= this.readBytes(0, len, null);
                   if (len < 1) {
                      this.done = true;
                   }
               } while (!done);
            } else {
               do {
                   len -= this.readResponse(0, len, null);
                     if (endOfParts) {
                         this.done = true;
                     }

               } while (!done);
            }
         }
      }
    }

  /**
   * Input string is bodyStructure from server of type BODY[STRUCTURE]. Output
   * is a vector which contains definitions of partNumber, type, position of
   * opening and closing parenteses.
   *
   * @param response
   * @return Order of returned vector:
   * [startIndexInBuffer] [endIndexInBuffer] [int:mode] [String:partnumber]
   * [startIndexInBuffer] [endIndexInBuffer] [int:mode] [String:partnumber]
   * ...
   */
  private static Vector parseBodyStructure(byte[] response, int startIndex,
       int endIndex) {
     // Scans the BODYSTRUCTURE text once and keeps a stack of open groups. It yields four entries
     // per group: start, end, mode and IMAP section number. Example: ((TEXT PLAIN ...)(APPLICATION
     // PDF ...) MIXED) gives the outer multipart "0", then the text leaf "1" and the attachment
     // "2". A single-part body (TEXT PLAIN ...) gives "1".
     int index = startIndex;
     // A stack - used to store starting parenteses of similar level opened ones
     Vector leafs = new Vector();
     //startIndex][endIndex][mode][partNumber]
     int partIndex = 0;
     Vector body = new Vector();
     // Current level of tree
     int level = 0;
     int branchId = 0;
     String parentBranch = "";
     int quotes = 0;
     int lastValue = -1;
     try {
        do {
           // OPEN PARENTHESES
           if (response[index] == '('  && quotes == 0 ) {
                 level = level + 1;
                 leafs.addElement(new Integer(++partIndex));
                 // Store start position
                 int startPosition = index + 1;
                 int mode = -1;
                 String partID = "0";
                 // A group is a leaf only if it does not start with another '(' and it follows
                 // '(', ')', the start of the data, or the ") " after a message part. The ')' case
                 // depends on collapseNestedParens having already turned ") (" into ")(".
                 if (response[index + 1] != '(' &&
                  (response[index - 1] == '(' ||
                      response[index - 1] == ')' ||
                         index == startIndex  ||
                            (lastValue == 3 && response[index-2] == ')' &&
                             response[index-1] == ' ')
                      )
                  ) {
                     // First entry is list entry, example:
                     // (TEXT PLAIN...)
                     int end1 = AppUtils.indexOfIgnoreCase(response, " ",index+1, startIndex + endIndex);
                     // whatever is left
                     int end2 = AppUtils.indexOfIgnoreCase(response, " ",end1+1, startIndex + endIndex);
                     // Fetch mimetype
                     String type = new String(response, index + 1, end1- index - 1);
                     String subtype = new String(response, end1+ 1, end2- end1 - 1);
                     // Quotes are stripped from the type and subtype on their own, so "TEXT"
                     // "PLAIN" and TEXT PLAIN both give TEXT/PLAIN.
                     if (type.charAt(0)=='"') { type = type.substring(1, type.length()); }
                     if (type.charAt(type.length()-1)=='"') { type = type.substring(0, type.length()-1); }
                     if (subtype.charAt(0)=='"') { subtype = subtype.substring(1, subtype.length()); }
                     if (subtype.charAt(subtype.length()-1)=='"') { subtype = subtype.substring(0, subtype.length()-1); }
                     String mimeType = type+"/"+subtype;
                     // Parse mimeType
                     if (mimeType.toLowerCase().indexOf("message/") != -1) {
                        // Sub part.
                        mode = 3;
                        lastValue = 3;
                        // Branch partID
                        if (level > 1) {
                           // Below the top level, a message/ part opens a new branch. Example:
                           // with parentBranch "1." and branchId 1, this gives parentBranch
                           // "1.2.", the part number "1.2", and restarts child numbering at 0.
                           parentBranch = parentBranch + String.valueOf(
                               ++branchId) + ".";
                           branchId = 0;
                           partID = parentBranch.substring(0,
                               parentBranch.length() - 1);
                        } else {
                           partID = parentBranch + String.valueOf(branchId);
                        }
                     } else if (AppUtils.isSupportedMimeType(mimeType)) {
                           // Include downloading of mimeType into partition
                           mode = 1;
                           // A supported leaf takes the next number in the current branch. A leaf
                           // with an unsupported type keeps mode -1 and does not use up a number.
                           partID = parentBranch + String.valueOf(++branchId);
                     }
                  }
                  // A group that starts with '(' is a multipart. After a message part (lastValue
                  // 3), only "((" counts, so the body of the message is not numbered twice.
                  if ((response[index + 1] == '(' && lastValue != 3)
                      || ((response[index - 1] == '(') && (response[index + 1] == '(' &&
                       lastValue == 3))) {
                     // Multipart level
                     mode = 2;
                     lastValue = 2;
                     // Branch partID
                     if (level > 1) {
                        parentBranch = parentBranch + String.valueOf(++branchId) + ".";
                        branchId = 0;
                        partID = parentBranch.substring(0,
                            parentBranch.length() - 1);
                     } else {
                        partID = new StringBuffer().append(parentBranch).append(String.valueOf(branchId)).toString();
                     }
                  }
                  // Store start position
                  body.addElement(new Integer(startPosition));
                  // Store position for ending parenteses
                  body.addElement(new Integer(-1));
                  // Mode: 1=leaf part, 2=multipart, 3=message, -1=unsupported
                  body.addElement(new Integer(mode));
                  // Part number
                  body.addElement(new String(partID));
          } else if (response[index] == ')' && quotes == 0) {
                   // CLOSING PARENTHESES
                   level = level - 1;
                   // Store closing parenteses
                   int position = ((Integer) leafs.lastElement()).intValue();
                   // leafs holds the 1-based order in which groups were opened, so group n has its
                   // four entries at (n-1)*4. Example: group 3 puts its end position at index 9
                   // and reads its mode at index 10.
                   body.setElementAt(new Integer(index), ((position - 1) << 2) + 1);
                   // Remove from temporary
                   leafs.removeElementAt(leafs.size() - 1);
                   int mode = ( (Integer) body.elementAt( ( (position - 1) << 2) +
                         2)).intValue();
                   if ( (mode == 2 ||
                         mode == 3) &&
                       parentBranch != null && parentBranch.length() > 0 &&
                       parentBranch.charAt(parentBranch.length() - 1) == '.') {
                      /* 1.2.3 -> 3*/
                      position = parentBranch.lastIndexOf('.',
                          parentBranch.length() - 2) + 1;
                      // Closing a multipart or message group drops the last branch segment and
                      // restores its counter. Example: "1.2." becomes "1." with branchId 2, so the
                      // next sibling is numbered 1.3.
                      String tempBranch = parentBranch.substring(position,
                           parentBranch.length() - 1);
                     try {
                        // Restore the branch counter of the parent level
                        branchId = Integer.parseInt(tempBranch);
                     } catch (Throwable t) {
                        // Reset
                        branchId = 0;
                     }
                     parentBranch = parentBranch.substring(0, position);
                     if (lastValue == 3) {
                        lastValue = 2;
                     }
                  }
               } else if (response[index] == '"') {
                  // Quoted sequence found
                  // Do not process special characters inside
                  if (quotes == 0) {
                     // Parentheses inside a quoted string, such as a file name, must not change
                     // the level. A third quote state cannot happen, and the exception only ends
                     // the scan early.
                     quotes ++;
                  } else if (quotes == 1) {
                     quotes --;
                  } else {
                      throw new Exception("Error in parsing bodyStructure!!!!");
                  }
              }
              // The scan stops when the outermost group closes, because the stack is then empty.
              // Any exception also stops it, and the groups found so far are still returned.
              index++;
         } while ( index <= endIndex && leafs.size()>0);
      } catch (Throwable t) {
   // Do nothing, parse remaining...
      }
      // Unsupported parts are removed four entries at a time. Stepping back by 4 means the slot
      // that has just moved into this position gets checked.
      index = 0;
      while (index < body.size()) {
         int mode = ( (Integer) body.elementAt(index + 2)).intValue();
         if (mode == -1) { // remove unsupported mime parts
            body.removeElementAt(index + 3);
            body.removeElementAt(index + 2);
            body.removeElementAt(index + 1);
            body.removeElementAt(index);
            index-=4;

         }
         index += 4;
      }
      return body;
   }

        /**
         * Process string in bodyStructure syntax and stores found parameters to
         * vector of size 6: mime, charset, encoding, filename, partnum, size
         * @param mimeData data to process
         * @param mimeStart start index
         * @param mimeLen end index
         * @param mielong section number.
         * Response based on input example
         * ("TEXT" "PLAIN" ("CHARSET" "US-ASCII") NIL NIL "7BIT" 323 27)
         */
        private void parseBodyPart(byte[] mimeData, int mimeStart, int mimeLen, String mielong) {
            String lLine = null;
            int start = mimeStart;
            int end = -1;
            int count = 0;
            int grp = -1;
            int level = 0;
            boolean sentinel = false;
            // These vectors are shared fields that are cleared for each part. They exist only
            // during fetchUids.
            attributes.removeAllElements();
            tokens.removeAllElements();
            do {
                switch (mimeData[start]) {
                    case ' ': {
                            // possible token/content delimeter
                            if (end == -1 && level == 0) {
                                // A top-level word becomes an upper-cased token. Words inside the
                                // parameter list are left to the quote and ')' handlers.
                                if (grp != -1 && grp > -1) {
                                    lLine = new String(mimeData, grp, start - grp);
                                    tokens.addElement(lLine.toUpperCase().trim());
                                }
                                end = -1;
                            }
                            grp = start + 1;
                            break;
                        }
                        case '"': {
                            // it does not matter, we search only text objects...
                            if (end == -1) {
                                sentinel = true;
                                end = start + 1;
                            } else {
                                if (end > -1) {
                                    lLine = new String(mimeData, end, start - end);
                                    // Quoted strings inside parentheses are parameter names and
                                    // values. At the top level they are fields of the part.
                                    if (level > 0) {
                                        count++;
                                        attributes.addElement(lLine.trim());
                                    } else {
                                        tokens.addElement(lLine.toUpperCase().trim());
                                    }
                                    end = -1;
                                    grp = end;
                                }
                            }
                            break;
                        }
                        case '(': {
                            if (end == -1) {
                                // An odd attribute count means the value is missing:
                                // store NIL for it
                                if ((count >> 1) << 1 != count) {
                                    attributes.addElement(new String("NIL"));
                                }
                                level++;
                                end = -1;
                                grp = end;
                            }
                            break;
                        }
                        case ')': {

                            if (end == -1) {
                                if (grp > -1) {
                                    lLine = new String(mimeData, grp, start - grp);
                                    attributes.addElement(lLine.trim());
                                }
                                if (level == 1) {
                                    // This is NIL representation
                                    tokens.addElement(new String("NIL"));
                                }
                                level--;
                                end = -1;
                                grp = end;
                            }
                            break;
                        }
                    }
                    start++;
                } while (start < mimeLen);
                if (grp < mimeLen && grp > 0) {
                    lLine = new String(mimeData, grp, mimeLen - grp);
                    tokens.addElement(lLine.trim());
                }
                // TEXT/PLAIN ("CHARSET" "US-ASCII") NIL NIL "7BIT" 323 20
                String mimeType = new StringBuffer().append(tokens.elementAt(0)).append("/").append(tokens.elementAt(1)).toString().toLowerCase();
                // The fields are in a fixed order. Example: ("TEXT" "PLAIN" ("CHARSET" "US-ASCII")
                // NIL NIL "7BIT" 323 27) gives tokens TEXT, PLAIN, NIL, NIL, NIL, 7BIT, 323, 27.
                // The parameter list stands as the first NIL, so the encoding is token 5 and the
                // size is token 6.
                String encType = (String) tokens.elementAt(5);
                int length = 0;
                try {
                    length = Integer.parseInt((String) tokens.elementAt(6));
                } catch (NumberFormatException e) {
                    length = -1;
                }
                // For that example, the attributes are CHARSET and US-ASCII, so the charset is
                // US-ASCII.
                String charset = findAttribute("charset", attributes);
                String filename = findAttribute("name", attributes);
                // Check for attachment
                if (mimeType != "" && filename != "" && length > 0 &&
                     account.keepCopies) {
                    // When the first part kept is a named text/plain part, a placeholder text
                    // entry is added first, with part number "-1" and size 0. This keeps index 0
                    // for the body text, and buildBodyRequest never fetches the placeholder.
                    if (mimeType.toLowerCase().equals("text/plain") && filename.length() > 0 && bodyParts.size() == 0) {
                        // 6 params to list
                        bodyParts.addElement(mimeType);
                        // charSet param
                        bodyParts.addElement("");
                        // encType param
                        bodyParts.addElement(encType);
                        // filename=""
                        bodyParts.addElement("");
                        bodyParts.addElement(String.valueOf( -1));
                        bodyParts.addElement(String.valueOf(0));
                    }
                    // Attachment
                    // 6 params to list
                    bodyParts.addElement(mimeType);
                    // charSet param
                    bodyParts.addElement("");
                    // encType param
                    bodyParts.addElement(encType);
                    // Set name to file instead
                    bodyParts.addElement(filename);
                    // set number and size for the attachment
                    bodyParts.addElement(String.valueOf(mielong));
                    bodyParts.addElement(String.valueOf(length));
                } else if (encType != "" && length >= 0 && textPartCount < 1) {
                    // Do not add name, because we need ony 1 text part
                    bodyParts.addElement(mimeType);
                    // charSet param
                    bodyParts.addElement(charset);
                    // encType param
                    bodyParts.addElement(encType);
                    // empty name
                    bodyParts.addElement("");
                    // set first and unique
                    bodyParts.addElement(String.valueOf(mielong));
                    // set size
                    bodyParts.addElement(String.valueOf(length));
                    textPartCount++;
                }
            }

   /**
    * Method takes vector of MIME header attributes and searches for
    * specific attribute. If it is found, this method returns it.
    *
    * @param pattern to be searched.
    * @param searched strings.
    * @return Found string with searched pattern, else returns empty string.
    */
   private static String findAttribute(String pattern, Vector attributes) {
      String value = "";
      for (int i = 0; i < attributes.size() - 1; i++) {
         // The match is a case-insensitive substring test, so "name" also matches "filename". The
         // value after the last match is returned.
         if (((String) attributes.elementAt(i)).toLowerCase().indexOf(
             pattern.toLowerCase()) > -1) {
            value = (String) attributes.elementAt(i + 1);
         }
      }
      return value;
   }

   /**
    * Reads response from input stream.
    * @param offset
    *        Offset of start position of buffer, were result is written
    * @param length
    *        Expected literal length, 0 to read a single line.
    * @param tag
    *        String token to be searched from the tail.
    * @return Length of response read.
    * @throws IOException
    */
   private int readResponse(int offset, int length, String tag)
           throws IOException {
      int len = 0;
      int index = offset;
      int index1 = 0;
      // This is the end index in buffer, not a count. Reads append from offset, so this method
      // returns offset plus the bytes read.
      int expectedLength = offset + length;
      int literalSize=length;
      done = false;
      long trialTimeStart = System.currentTimeMillis();
      int len2=0;
      // There are three modes. With a tag, the method reads whatever is available until the tag
      // appears in the last 128 bytes. With a length, it reads a literal of that many bytes.
      // Otherwise it reads one line and drops CR and LF.
      if (tag != null) {
          do{
            index1 = input.available();
            if (index1>0) {
                trialTimeStart = System.currentTimeMillis(); // data arrived: new timeout period
                // Reads never exceed the space left in buffer, so a long response returns once the
                // buffer is full and the caller must read again.
                len2 = Math.min(buffer.length - index,index1);
                len = input.read(buffer,index,len2);
                index+=len;
                // Search token from the end of the response
                if (len > tailBuffer.length) {
                        // tailBuffer always holds the most recent bytes, so a tag split across two
                        // reads is still found. Example: after a 10-byte read, tail bytes 10..127
                        // move to 0..117 and the new bytes fill 118..127.
                        System.arraycopy(buffer, index - tailBuffer.length, tailBuffer, 0, tailBuffer.length);
                } else {
                    System.arraycopy(tailBuffer,len,tailBuffer,0,tailBuffer.length-len);
                    System.arraycopy(buffer,index-len,tailBuffer,tailBuffer.length-len,len);
                }
                done = matchesInTail(len,tag);
            } else {
              try {
                  Thread.sleep(200);
              } catch (Exception e) {
              }
            }
            // trial timeout
                if (trialTimeStart+20000L<System.currentTimeMillis()) {
                  // The 20 second limit counts from the last time data arrived, not from the start
                  // of the call. Between checks the thread sleeps for 200 ms.
                  throw new IOException("Response timeout: 20000 miliseconds");
                }
             // Break if tag is found or the buffer is full
          } while (!done && index <= buffer.length -1);
      } else if (length > 0) {
              do {
                index1 = input.available();
                if (index1>0) {
                    trialTimeStart = System.currentTimeMillis(); // data arrived: new timeout period
                    len2 = Math.min(buffer.length - index,index1);
                    // A literal read never takes more than the remaining literal bytes, so the
                    // bytes after the literal stay in the stream.
                    len2 = Math.min(len2,literalSize);
                    len = input.read(buffer,index,len2);
                    literalSize-=len;
                    if (len > -1) {
                        index+=len;
                        if (len > tailBuffer.length) {
                            System.arraycopy(buffer, index - tailBuffer.length, tailBuffer, 0, tailBuffer.length);
                        } else {
                            System.arraycopy(tailBuffer,len,tailBuffer,0,tailBuffer.length-len);
                            System.arraycopy(buffer,index-len,tailBuffer,tailBuffer.length-len,len);
                        }
                    } else {
                        break;
                    }
                } else {
                  try {
                      Thread.sleep(200);
                  } catch (Exception e) {
                  }
                }

              if (trialTimeStart+20000L<System.currentTimeMillis()) {
                  throw new IOException("Response timeout: 20000 miliseconds");
              }

              } while (!isLiteralComplete(length, len, index, expectedLength,literalSize) && index <= buffer.length -1);
          if (len > length) {
            index = len + literalSize;
          }
      } else {
            int read;
            do {
                // In line mode bytes are read one at a time, so the method never consumes anything
                // past the '\n'.
                read = this.input.read();
                if (read == -1) {
                    break;
                }
                if ((read != '\r') && (read != '\n')) {
                    this.buffer[index] = (byte) read;
                    index++;
                }
            } while ((read != '\n') && (index < this.buffer.length));
        }

        return index;
    }

   /**
    * Closes IMAP protocol.
    * @param expunge
    *        If true, EXPUNGE, CLOSE and LOGOUT are sent to the server. If
    *        false, no message is sent to the server.
    */
   public final void close(boolean expunge) {

      // Each step ignores its own failure so the remaining commands are still sent. The buffer is
      // released afterwards, so this instance cannot be used again.
      if (expunge) {
            try {
                this.expunge();
            } catch (Exception e){}
            try {
                sendCommand(" CLOSE");
            } catch (Exception e){}
            try {
                sendCommand(" LOGOUT");
            } catch (Exception e){}
        }
      buffer = null;
      bodyParts = null;
      System.gc();
   }

   /**
    * Sends the EXPUNGE command to the server.
    * @throws IOException
    * @throws ProtocolException
    */
   private void expunge() throws IOException, ProtocolException {
      sendCommand(" EXPUNGE");
   }

   /**
    * Writes given string to output stream followed by CRLF pair.
    * @param line
    *        Line to be written.
    * @throws IOException
    */
   private void writeLine(String data) throws IOException {
      String mdata;
      try {
         if (listener.cancelled && !fetching &&
             data.indexOf("STORE") == -1 &&
             data.indexOf("EXPUNGE") == -1 &&
             data.indexOf("CLOSE") == -1 &&
             data.indexOf("LOGOUT") == -1) { 
            // A cancelled transfer still sends the command
         }
         mdata = data + "\r\n";
         output.write(mdata.getBytes());
      } catch (IOException e) {
         throw new IOException(e.getMessage());
      }

   }

   /**
    * Sends a command and returns a response. Note this uses the internal array.
    * @param command to be sent
    * @return Length of response.
    * @throws IOException
    * @throws ProtocolException
    */
   private int sendCommand(String command)
           throws IOException, ProtocolException {
      int startIndex = 0;
      String tag = "A" + commandCounter++;
      // The authenticate methods use lastTag to wait for the tagged completion after a
      // continuation exchange.
      lastTag = tag;

      writeLine(tag + command);
      int len = 0, endIndex = 0;
      if (account.receiveSsl)  {
        len = readBytes(0,0,null);
      } else {
        len =  readResponse(0, 0, null);
      }
      // If the first line is neither tagged nor untagged, for example a "+" continuation, the
      // method returns at once with that line in buffer. It does this without checking for NO or
      // BAD.
      boolean firstLine = true;
      // Read untagged lines until the tagged response
      while (!(AppUtils.startsWith(buffer, tag, startIndex))) {
         if (firstLine) {
            if (AppUtils.isCharAt(buffer, '*', startIndex)) {
               firstLine = false;
            } else {
               break;
            }
         }
         // Each further line is appended after the previous one, so buffer ends up holding every
         // untagged line. CAPABILITY and SELECT rely on this when they search for AUTH= or EXISTS.
         startIndex = len;
         if (account.receiveSsl) {
           len = readBytes(len,0,null);
         } else {
           len = readResponse(len, 0, null);
         }
         // The method stops reading when buffer is full, even if the tagged line has not arrived.
         if (startIndex >= buffer.length -1) {
           break;
         }
      }
      // The status is checked right after the tag and one space on the tagged line. Example: for
      // "A3 NO denied", the check is 3 bytes after the line start, which is the tag length 2 plus 1.
      if (AppUtils.startsWith(buffer, "BAD ",startIndex+tag.length()+1) || AppUtils.startsWith(buffer, "NO ",startIndex+tag.length()+1)) {
         startIndex = AppUtils.indexOfIgnoreCase(buffer, "BAD ", tag.length()+1, len);
         startIndex = Math.max(startIndex, AppUtils.indexOfIgnoreCase(buffer, "NO ", tag.length()+1, len));
         startIndex = Math.max(startIndex, 0);
         throw new ProtocolException(1,
             new String(buffer, startIndex, len - startIndex));
      }
      return len;
    }

   /**
    * Checks whether the expected tag is found in the tail buffer.
    * @param len
    *        Amount of bytes just read
    * @param expected
    *        Tag to be searched
    * @return True if the tag is found, false if not.
    */
   private boolean matchesInTail(int len, String expected) {
      int index = -1;
      boolean matches = false;
      if (expected!=null && len>0) {
         // The whole tail is searched on every read, and done is set as a side effect.
         index = AppUtils.indexOfBytes(tailBuffer,expected.getBytes(),0,tailBuffer.length-1,true);
         if (index != -1) {
            matches = true;
         }
      }
      done = matches;
      return matches;
    }

    /**
     * Check if string is found in area of buffer.
     * @param buffer Array to be searched.
     * @param searched string to be searched.
     * @return True if string is found or the read is done, else false.
     */
    private boolean responseComplete(byte[] buffer, String searched) {

        boolean matches = false;

        int index = -1;
        if ((index = AppUtils.indexOfString(buffer, searched, 0, buffer.length - 1)) > -1) {
            matches = true;
        } else {
            // If that is false, use earlier implemented break
            if (done) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Method for determining succesful termination of requested command.
     * @param unreadBytes
     *        Amount of bytes, which should be read
     * @param bytes
     *        Length of bytes read
     * @param readIndex
     *        Index of buffer's current position
     * @param expectedLength
     *        Expected length of buffer
     * @return True if buffer fetched, false if not.
     */
    private boolean isLiteralComplete(int unreadBytes,
            int bytes, int readIndex, int expectedLength,
            int literalSize) {
        boolean matches = false;

        // Read buffer if unreadBytes amount
        if (unreadBytes > 0) {
            // A literal read ends when the expected end index is reached, the stream ends, or no
            // literal bytes remain.
            if (readIndex >= expectedLength ||
                    bytes <= -1 ||
                    literalSize <=0) {
                matches = true;
            }
        } else {
            // Response is single line

            if (bytes == 10) {
                matches = true;
            }
        }
        done = matches;
        return matches;
    }

    /**
     * No operation call to server.
     * @return False if the call failed with an I/O error,
     * true otherwise.
     */
    public final boolean noop() {
        boolean status = true;
        try {
            sendCommand(" NOOP");
        } catch (Exception e) {
            // A NO or BAD answer still proves the connection works, so only I/O failures return
            // false.
            status = e instanceof ProtocolException ? true : false;
        }
        return status;
    }

   /**
    * Method for downloading UIDs from the server.
    * @param uidCount Amount of UIDs, which must be downloaded.
    * @param uidArray Array of UIDs, to which will be downloaded.
    * @return Number of UIDs found.
    * @throws IOException
    */

   public final int fetchUids(int uidCount,Vector queue, String[] uidArray, int[] messageNums, int mode)
           throws IOException, ProtocolException {
        String resultLine = null;
        // In case of select all mode, we have to know all VISIBLE ids,
        // or in case the list is empty...
        int numIDs=0;
        // In mode 3 with retrieveAll, only unseen messages are taken. messageNums is first filled
        // with their numbers, newest first. If none are unseen, nothing is fetched.
        if (account.retrieveAll && (mode==3)) {
           numIDs = searchMessages(uidCount,messageNums);
            if (numIDs<1) return 0; // no new message found
        }
        // This uses the fixed tag "B1" and asks for the UIDs of every message, however large
        // uidCount is.
        String command = "B1 FETCH 1:* (UID)";
        int scanCount=0;
        writeLine(command);
        int result = parseUidResponses(uidCount,queue,uidArray,messageNums,mode,"B1 OK","UID");
        if (account.receiveSsl) {
          readBytes(0,0,null);
        }
        return result;
    }
   
   private int parseUidResponses(int uidCount, Vector queue,String[] uidArray, int[] messageNums, int mode, String successTag, String uid) throws IOException {
        // The tail is cleared so that a tag left over from an earlier response cannot end this
        // loop.
        resetTail();
        int expectedLength = 0;
        int idPos = 0;
        int completed = 0;
        int lastBufferCount=0;
        String overheadLine="";
        String resultLine;
        String msgNumIndex="";
        Vector goodstuff=null;
        // In modes 1 and 3, queue entries whose UID is still on the server are collected here. At
        // the end the queue keeps only these entries.
        if (mode==1 || mode==3) {
            goodstuff=new Vector();
        }
        do {
          lastBufferCount = account.receiveSsl ? readBytes(0, 0, successTag) :
              readResponse(0, 0, successTag);
          int idStart=0;
          int idStartStart=0;
          // Read result line
          while (completed == 0 && idStart < lastBufferCount) {
               if (listener.cancelRequested) break;
                  try {
                     // FETCH (UID 1623481 FLAGS (\Answered \Seen)
                     // FETCH (FLAGS (\Seen) UID 912596)
                     // * 1 FETCH (FLAGS (\Seen \Answered) UID 3040896
                      // * 482 FETCH (FLAGS (\Seen) UID 488201725 RFC822.SIZE1680)
                      int idEnd=AppUtils.indexOfChar(buffer,'\n',idStart, lastBufferCount);
                      if (idEnd>-1) {
                          // A line split between two reads is joined with its start, which is
                          // carried in overheadLine.
                          resultLine = AppUtils.bytesToStringWithPrefix(buffer,idStartStart, idEnd,overheadLine);
                          overheadLine=null;
                          idStart=idEnd+1;
                          resultLine=resultLine.trim();
                          int i0=resultLine.indexOf("FETCH");
                          int i1=resultLine.indexOf("*");
                          // The message number is the text between '*' and FETCH. Example: "* 482
                          // FETCH (FLAGS (\Seen) UID 488201725)" gives "482".
                          if (i0>-1 && i1>-1) msgNumIndex=resultLine.substring(i1+1,i0).trim();
                          // looks like: * 1234 FETCH (FLAGS (\Seen))
                          int firstIndex = resultLine.indexOf(uid);
                          int firstSpace = resultLine.indexOf(' ',firstIndex + uid.length() + 1);
                          int firstParentheses = resultLine.indexOf(')',firstIndex + uid.length() + 1);
                          if (firstSpace  == -1) {
                              firstSpace = resultLine.length();
                          }
                          if (firstParentheses == -1) {
                              firstParentheses = resultLine.length();
                          }
                          // The nearest is returned
                          int lastIndex = Math.min(firstSpace, firstParentheses);
                          // The value starts one space after the key and ends at the next space or
                          // ')'. For the line above this gives "488201725".
                          String resultValue = resultLine.substring(firstIndex + uid.length() + 1,lastIndex);
                          if (msgNumIndex!=null) {
                              int index=-1;
                              if (mode==1 || mode==3) {
                                    // we need to fill up the vector or check only
                                    int listIndex=-1;
                                    // The queue holds pairs. A match removes two elements, the key
                                    // and the element after it.
                                    listIndex = TransferController.indexOfKey(queue,resultValue);
                                    if (listIndex==-1) {
                                      // In mode 3 a new UID is kept only if its message number is
                                      // in the unseen list, and it goes in the same slot. In mode
                                      // 1 the arrays shift down by one so the newest UID is at
                                      // index 0 and the oldest is lost.
                                      if (mode==3) {
                                          index = AppUtils.indexOfInt(Integer.parseInt(msgNumIndex),messageNums);
                                          if (index>-1) {
                                            messageNums[index]=AppUtils.parseIntOrDefault(msgNumIndex,-1);
                                            uidArray[index]=resultValue;
                                            idPos=Math.min(idPos+1,uidCount);
                                          }
                                        } else {
                                        // put all to array up to array limit,
                                        // shift values down if array limit reached
                                        for (int i=uidArray.length-1;i>0;i--) {
                                           uidArray[i]= uidArray[i-1];
                                           messageNums[i]= messageNums[i-1];
                                        }
                                        uidArray[0]=resultValue;
                                        messageNums[0]= AppUtils.parseIntOrDefault(msgNumIndex,-1);;
                                        idPos=Math.min(idPos+1,uidCount);
                                      }
                                    } else {
                                        // the record was found, pull it out of the queue
                                        goodstuff.addElement(queue.elementAt(listIndex));
                                        goodstuff.addElement(queue.elementAt(listIndex+1));
                                        queue.removeElementAt(listIndex);
                                        queue.removeElementAt(listIndex);
                                        System.gc();
                                    }
                              } else if (mode==2) {
                                  // Mode 2 fills in message numbers only for UIDs already in
                                  // uidArray. It stops once uidCount of them have been matched.
                                  int i = AppUtils.indexOfStringInArray(resultValue,uidArray);
                                  if (i>-1) { messageNums[i]= AppUtils.parseIntOrDefault(msgNumIndex,-1); idPos++; }
                                  if (idPos >= uidCount) completed=1;
                            }
                          }
                          msgNumIndex=null;
                          System.gc();
                      } else {
                          resultLine = new String(buffer,idStartStart, lastBufferCount-idStartStart);
                          if (overheadLine!=null) {
                            overheadLine+=resultLine;
                          } else {
                            overheadLine=resultLine;
                          }
                          idStart+=(lastBufferCount-idStartStart);
                      }
                  } catch (Exception e) {
                      // Counter is increased and the search goes on.
                  }
                  idStartStart=idStart;
              }

      } while (!(responseComplete(account.receiveSsl ?
          buffer:tailBuffer, successTag)) &&
          !listener.cancelRequested);

      // Replace the queue with the records found on the server
      if ((mode==2 || mode==3 || mode==1) && goodstuff!=null) {
          // Mode 2 never creates goodstuff, so its queue is left untouched.
          queue.removeAllElements();
          int size = goodstuff.size();
          for (int i=0;i<size;i++) {
            queue.addElement(goodstuff.elementAt(i));
          }
          System.gc();
      }
     return idPos;
   }


   private void parseSizeResponses(int maxCount, int[] messageNums,int[] sizes, String successTag, String uid) throws IOException {
        int idPos=0;
        String overheadLine="";
        String resultLine;
        String msgNumIndex="";
        // The method stops parsing lines once maxCount sizes have been stored, but it keeps
        // reading until the tagged line arrives.
        int limit=maxCount;
        do {
          int lastBufferCount = account.receiveSsl ? readBytes(0, 0, successTag) :
              readResponse(0, 0, successTag);
          int idStart=0;
          int idStartStart=0;
          // Read result line
          while (idStart<lastBufferCount && idPos<limit) {
             if (listener.cancelRequested) break; // cancelled !
                      // * 482 FETCH (FLAGS (\Seen) UID 488201725 RFC822.SIZE1680)
                      int idEnd=AppUtils.indexOfChar(buffer,'\n',idStart, lastBufferCount);
                      if (idEnd>-1) {
                          if (overheadLine!=null) {
                              resultLine=overheadLine+new String(buffer,idStartStart, idEnd-idStartStart);
                          } else {
                              resultLine = new String(buffer,idStartStart, idEnd-idStartStart);
                          }

                          overheadLine=null;
                          idStart=idEnd+1;
                          resultLine=resultLine.trim();
                          int i0=resultLine.indexOf("FETCH");
                          int i1=resultLine.indexOf("*");
                          if (i0>-1 && i1>-1 && i1<i0) msgNumIndex=resultLine.substring(i1+1,i0).trim();
                          // this index should be equal to position in the searched list
                          int idIndex = AppUtils.parseIntOrDefault(msgNumIndex,-1);;
                          // looks like: * 1234 FETCH (FLAGS (\Seen))
                          int firstIndex = resultLine.indexOf(uid);
                        // RFC822.SIZE
                          int firstSpace = resultLine.indexOf(' ',firstIndex + uid.length() + 1);
                          int firstParentheses = resultLine.indexOf(')',firstIndex + uid.length() + 1);
                          if (firstSpace  == -1) {
                              firstSpace = resultLine.length();
                          }
                          if (firstParentheses == -1) {
                              firstParentheses = resultLine.length();
                          }
                          int lastIndex = Math.min(firstSpace, firstParentheses);
                          int valueStart = firstIndex + uid.length() + 1;
                          if (firstIndex > -1 && valueStart <= lastIndex) {
                            String size = resultLine.substring(valueStart,lastIndex);
                            // search the message size in the sizes buffer and set its size
                            i0=AppUtils.indexOfInt(idIndex, messageNums);
                            if (i0>-1 && i0<sizes.length) {
                              sizes[i0]=AppUtils.parseIntOrDefault(size,-1);
                              idPos++;
                            }
                          }
                          msgNumIndex=null;
                          System.gc();
                      } else {
                          // An incomplete line is carried over and joined with the next read.
                          overheadLine=AppUtils.bytesToStringWithPrefix(buffer,idStartStart, lastBufferCount, overheadLine);
                          idStart+=(lastBufferCount-idStartStart);
                      }
                  idStartStart=idStart;
              }
              done=responseComplete(account.receiveSsl ? buffer :
                  tailBuffer, successTag);
        } while (!done && !listener.cancelRequested);
   }

   
   private int readBytes(int offset, int length, String tag) throws IOException {
        int readLength = 0;
        readLength = reader.readUntil(offset, length, tag);
        return readLength;
    }

    /**
     * Removes the space in "( (" and ") (" sequences of the body structure.
     */
    private static byte[] collapseNestedParens(byte[] data, int position, int length) {
      int indx = position;
      do {
         // This removes the space in "( (" and ") (", so parseBodyStructure can test only the byte
         // just before and just after each '('. Example: ")(APPLICATION" after ") (APPLICATION".
         // The bytes are shifted left in place.
         if (indx + 2 < data.length && indx >= 0 &&
            data[indx] == '(' ? (data[indx+1]==' ' && data[indx+2]=='(') :
            (data[indx] == ')' && (data[indx+1]==' ' && data[indx+2]=='('))) {
                 System.arraycopy(data, indx + 2, data, indx + 1, length - indx + 1);
         }
         indx++;
      } while (indx<=length);
      return  data;
    }
 }
