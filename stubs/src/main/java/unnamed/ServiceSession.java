/*
 * Stand-in for the S40 phone service API's ServiceSession (package unnamed), a session with a
 * phone service. The one service here is "profile", the phone's profiles: GetProfiles answers
 * the profiles General (index 0, active), Silent (1) and Meeting (2); ReadProfile answers a
 * profile's ringing_tone_volume, 0-4, the setting (system property) profile.ringing_tone_volume
 * (2 when unset). Requests and answers are messages of MessageEncoder's form.
 */
package unnamed;

import java.io.IOException;

public class ServiceSession {

	private static final String[] PROFILES = { "General", "Silent", "Meeting" };

	private String service;
	private boolean connected;
	private long transactionId;

	public ServiceSession(String client, String version) {
	}

	public void openService(String name, String version) throws ServiceException {
		if (!name.equals("profile")) {
			throw new ServiceException("no service " + name);
		}
		service = name;
	}

	public void connect() throws ServiceException {
		if (service == null) {
			throw new ServiceException("no service opened");
		}
		connected = true;
	}

	public long nextTransactionId() {
		return ++transactionId;
	}

	public MessageDecoder sendRequest(byte[] request, long transactionId) throws ServiceException, IOException {
		if (!connected) {
			throw new IOException("not connected");
		}
		MessageDecoder in = new MessageDecoder(request);
		String event = in.find("name", MessageItem.STRING).getString();
		if (in.find("trans_id", MessageItem.INT).getInt() != (int) transactionId) {
			throw new ServiceException("transaction id");
		}
		MessageEncoder out = new MessageEncoder();
		out.beginStructure("event");
		out.putString("name", event);
		out.putInt("trans_id", (int) transactionId);
		if (event.equals("GetProfiles")) {
			out.putString("status", "OK");
			for (int i = 0; i < PROFILES.length; i++) {
				out.beginStructure("profile");
				out.putInt("profile_index", i);
				out.putString("profile_name", PROFILES[i]);
				out.putBoolean("active", i == 0);
				out.endStructure();
			}
		} else if (event.equals("ReadProfile")) {
			int index = in.find("profile_index", MessageItem.NUMBER).getInt();
			if (index < 0 || index >= PROFILES.length) {
				out.putString("status", "NotFound");
			} else {
				out.putString("status", "OK");
				out.putInt("profile_index", index);
				String volume = System.getProperty("profile.ringing_tone_volume");
				out.putInt("ringing_tone_volume", volume == null ? 2 : Integer.parseInt(volume));
			}
		} else {
			throw new ServiceException("unknown request " + event);
		}
		out.endStructure();
		return new MessageDecoder(out.getData());
	}

	public void close() {
		connected = false;
		service = null;
	}
}
