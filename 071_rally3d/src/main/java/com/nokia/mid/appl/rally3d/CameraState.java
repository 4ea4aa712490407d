/*
 * Holds a segment index, a heading that starts at 180 and a position. It saves, loads or copies
 * them as one int followed by four floats (20 bytes), in the same order each time, using only
 * components 0–2 of position.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

final class CameraState
{
    int segment;
    float heading;
    Vector3 position;

    CameraState() {
        this.position = new Vector3();
        this.segment = 0;
        this.heading = 180.0f;
    }

    final void writeTo(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.segment);
            dataOutputStream.writeFloat(this.heading);
            dataOutputStream.writeFloat(this.position.values[0]);
            dataOutputStream.writeFloat(this.position.values[1]);
            dataOutputStream.writeFloat(this.position.values[2]);
        }
        catch (Exception ex) {}
    }

    /**
     * A read failure is swallowed with no rollback, so fields read before it keep their new values
     * and the rest keep their old ones.
     */
    final void readFrom(final DataInputStream dataInputStream) {
        try {
            this.segment = dataInputStream.readInt();
            this.heading = dataInputStream.readFloat();
            this.position.values[0] = dataInputStream.readFloat();
            this.position.values[1] = dataInputStream.readFloat();
            this.position.values[2] = dataInputStream.readFloat();
        }
        catch (Exception ex) {}
    }

    final void copyFrom(final CameraState cameraState) {
        this.segment = cameraState.segment;
        this.heading = cameraState.heading;
        this.position.values[0] = cameraState.position.values[0];
        this.position.values[1] = cameraState.position.values[1];
        this.position.values[2] = cameraState.position.values[2];
    }
}
