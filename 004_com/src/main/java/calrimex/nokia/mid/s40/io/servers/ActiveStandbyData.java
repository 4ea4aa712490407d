package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

/**
 * Contains all data required for the Active Standby implementation.
 */
public class ActiveStandbyData {

   /**
    * isValidMimeType lowercases its input before comparing, so these entries must stay lowercase;
    * the Activated message lists them in this order.
    */
   static final String[] SUPPORTED_MIME_TYPES = { "image/jpeg", "image/gif", "image/png" };

   // public responses

   public static final String RESP_NOT_REGISTERED = "NotRegistered";

   public static final String RESP_OK = "OK";

   public static final String RESP_ALREADY_REGISTERED = "ClientAlreadyRegistered";

   public static final String RESP_MAX_CLIENTS = "MaxClientsExceeded";

   public static final String RESP_INVALID_PARAMS = "InvalidParams";

   public static final String RESP_NOT_ACTIVATED = "NotActivated";

   public static final String MSK_KEY = "MSK";

   public static final String LEFT_SCROLL_KEY = "LeftScrollKey";

   public static final String RIGHT_SCROLL_KEY = "RightScrollKey";

   /**
    * 100 * 1024 = 102400 bytes; larger images get InvalidParams.
    */
   public static final int MAX_ICON_SIZE = 100 * 1024;

   // definitions

   static final int MAX_CLIENTS = 4;

   /**
    * Created on the first getInstance call and shared by every ActiveStandbySession.
    */
   private static ActiveStandbyData instance;

   private String[] clientIds;

   private boolean[] activations;

   private ActiveStandbySession[] sessions;

   public static synchronized ActiveStandbyData getInstance() {
      if (instance == null) {
         instance = new ActiveStandbyData();
      }
      return instance;
   }

   /**
    * Singleton, use getInstance instead.
    */
   private ActiveStandbyData() {
      reset();

   }

   /**
    * Clears all data related to stored clients. Should only be called when one
    * can be sure that there are no live clients nor services associated with
    * them.
    */
   private void reset() {
      // Parallel arrays: slot i holds one client's id, activation flag and session.
      clientIds = new String[MAX_CLIENTS];
      activations = new boolean[MAX_CLIENTS];
      sessions = new ActiveStandbySession[MAX_CLIENTS];
   }

   /**
    * Matches by identity. When no other session holds a slot, all client tables are replaced with
    * empty ones.
    */
   void notifySessionClosed(ActiveStandbySession session) {
      int remainingConnections = 0;
      synchronized (this) {
         for (int i = 0; i < sessions.length; i++) {
            if (sessions[i] != null) {
               if (sessions[i] == session) {
                  sessions[i] = null;
                  clientIds[i] = null;
                  activations[i] = false;
               } else {
                  remainingConnections++;
               }
            }
         }
         if (remainingConnections == 0) {
            reset();
         }
      }
   }

   /**
    * An id over 128 characters or an empty name gives InvalidParams, checked before duplicates and
    * capacity. A new client takes the first free slot and starts inactive.
    */
   String register(String id, String name, ActiveStandbySession session) {

      synchronized (this) {
         if (id.length() > 128 || name.length() == 0) {
            return RESP_INVALID_PARAMS;
         }
         if (isRegistered(id)) {
            return RESP_ALREADY_REGISTERED;
         }
         if (registeredClients() == MAX_CLIENTS) {
            return RESP_MAX_CLIENTS;
         }

         for (int i = 0; i < clientIds.length; i++) {
            if (clientIds[i] == null) {
               clientIds[i] = id;
               activations[i] = false;
               sessions[i] = session;
               break;
            }
         }
         return RESP_OK;
      }
   }

   /**
    * Clears the whole slot so the capacity check sees it as free again.
    */
   String deregister(String clientId) {
      synchronized (this) {
         int clientIdIndex = getClientIdIndex(clientId);
         if (clientIdIndex == -1) {
            return RESP_NOT_REGISTERED;
         }
         clientIds[clientIdIndex] = null;
         activations[clientIdIndex] = false;
         sessions[clientIdIndex] = null;

         return RESP_OK;
      }
   }

   /**
    * Input is validated before registration, so bad input from an unknown client gets
    * InvalidParams. image and elementName must be non-null.
    */
   String update(String client, String title, boolean makeVisible, byte[] image, String mimeType, String elementName) {

      synchronized (this) {
         boolean hasImage = image.length > 0;
         boolean hasText = elementName.length() > 0;
         if (!hasImage && !hasText) {
            return RESP_INVALID_PARAMS;
         }
         if (hasImage && !isValidMimeType(mimeType)) {
            return RESP_INVALID_PARAMS;
         }
         if (image.length > MAX_ICON_SIZE) {
            return RESP_INVALID_PARAMS;
         }

         if (!isRegistered(client)) {
            return RESP_NOT_REGISTERED;
         }

         if (!isActivated(client)) {
            return RESP_NOT_ACTIVATED;
         }
         return RESP_OK;
      }
   }

   /**
    * Gets the index to clientIds array that corresponds to the given client
    * Id.
    *
    * @param clientId
    *           id to search
    *
    * @return index if found Id, otherwise -1
    */
   private final int getClientIdIndex(String clientId) {
      // A null clientId matches nothing.
      for (int i = 0; i < clientIds.length; i++) {
         if (clientIds[i] != null && clientIds[i].equals(clientId)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Checks if given client Id is registered.
    *
    * @param clientId
    *           to check
    *
    * @return true if found given Id, otherwise false
    */
   private final boolean isRegistered(String clientId) {
      return getClientIdIndex(clientId) != -1;
   }

   /**
    * Activates given client.
    *
    * @param clientId
    *           Id of the client to activate
    */
   private final void activate(String clientId) {
      // Callers must check registration first, or index -1 throws ArrayIndexOutOfBoundsException.
      int clientIdIndex = getClientIdIndex(clientId);
      activations[clientIdIndex] = true;
   }

   /**
    * Deactivates given client.
    * <p>
    * Note that this method does not notify the client of the deactivation.
    * </p>
    * @param clientId
    *           Client to deactivate
    */
   private final void deactivate(String clientId) {
      int clientIdIndex = getClientIdIndex(clientId);
      activations[clientIdIndex] = false;
   }

   /**
    * The trigger methods of this class hold this object's lock, so they run one at a time with
    * register, deregister and update.
    */
   public void triggerKeySelected(String clientId, String key) throws IOException {
      synchronized (this) {
         if (!isRegistered(clientId) || !isActivated(clientId)) {
            throw new IllegalStateException("Client not registered or activated");
         }

         ConvBEBWriter writer = new ConvBEBWriter();
         CommonMessages.writeCommonMessageHeader(writer, "KeySelected", clientId);

         writer.writeString("key", key);

         // The struct must be ended before getData takes the bytes.
         writer.endStruct();
         byte[] data = writer.getData();
         int clientIdIndex = getClientIdIndex(clientId);
         sessions[clientIdIndex].getConnection().send(data, 0, data.length);
      }
   }

   public void triggerDeactivation(String clientId) throws IOException {
      synchronized (this) {
         if (!isRegistered(clientId) || !isActivated(clientId)) {
            throw new IllegalStateException("Client not registered or activated");
         }
         // The flag is cleared before sending, so the client counts as deactivated even if send
         // throws.
         deactivate(clientId);

         ConvBEBWriter writer = new ConvBEBWriter();
         CommonMessages.writeCommonMessageHeader(writer, "Deactivated", clientId);

         writer.endStruct();
         byte[] data = writer.getData();
         int clientIdIndex = getClientIdIndex(clientId);
         sessions[clientIdIndex].getConnection().send(data, 0, data.length);
      }
   }

   public void triggerActivation(String clientId) throws IOException {
      // Uses selectable, scrollable, 2 rows and 240 x 50.
      triggerActivation(clientId, true, true, 2, 240, 50);
   }

   public void triggerActivation(String clientId, boolean selectable, boolean scrollable, int rowCount, int resolutionWidth, int resolutionHeight) throws IOException {
      synchronized (this) {
         if (!isRegistered(clientId)) {
            throw new IllegalStateException("Client not registered");
         }
         // Activated is sent only on the change from inactive to active.
         if (isActivated(clientId)) {
            return;
         }
         activate(clientId);

         ConvBEBWriter writer = new ConvBEBWriter();

         CommonMessages.writeCommonMessageHeader(writer, "Activated", clientId);

         writer.startList("mime_types");
         for (int i = 0; i < SUPPORTED_MIME_TYPES.length; i++) {
            writer.writeString("supported_mime_type", SUPPORTED_MIME_TYPES[i]);
         }
         writer.endList();
         // rowCount is written as a byte field and must fit in one byte.
         writer.writeByte("row_count", rowCount);
         writer.writeUShort("resolution_width", resolutionWidth);
         writer.writeUShort("resolution_height", resolutionHeight);

         writer.endStruct();
         byte[] data = writer.getData();
         int clientIdIndex = getClientIdIndex(clientId);
         sessions[clientIdIndex].getConnection().send(data, 0, data.length);
      }
   }

   /**
    * Checks if given client is activated.
    *
    * @param clientId
    *           Id of the client to check
    */
   private final boolean isActivated(String clientId) {
      // Unknown clients count as not activated.
      int clientIdIndex = getClientIdIndex(clientId);
      if (clientIdIndex != -1) {
         return activations[clientIdIndex];
      }
      return false;
   }

   /**
    * Gets the amount of registered clients.
    */
   private final int registeredClients() {
      int count = 0;
      for (int i = 0; i < clientIds.length; i++) {
         if (clientIds[i] != null) {
            count++;
         }
      }
      return count;
   }

   /**
    * Compares mimeType to {@link #SUPPORTED_MIME_TYPES}.
    *
    * @param mimeType
    *           the complete type may contain further information, which is
    *           ignored in this method
    *
    * @return returns true if found given mime type from list, otherwise false
    */
   private static final boolean isValidMimeType(String mimeType) {
      // Text after ';' is dropped and case is ignored. A ';' at index 0 leaves the string whole.
      int dataSeparatorIndex = mimeType.indexOf(';');
      if (dataSeparatorIndex != -1 && dataSeparatorIndex > 0) {
         mimeType = mimeType.substring(0, dataSeparatorIndex);
      }
      mimeType = mimeType.toLowerCase();

      for (int i = 0; i < SUPPORTED_MIME_TYPES.length; i++) {
         if (SUPPORTED_MIME_TYPES[i].equals(mimeType)) {
            return true;
         }
      }
      return false;
   }
}
