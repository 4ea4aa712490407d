/* Stand-in for the phone's com.nokia.mid.s40.io.ServiceArchitectureServerConnection. */
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface ServiceArchitectureServerConnection {
    void registerWithServiceRegistry(String localName, String supportedVersions, String instanceId,
            byte[] serviceDescription) throws IOException;
}
