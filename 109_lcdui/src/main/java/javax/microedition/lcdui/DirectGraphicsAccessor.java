/*
 * Supplies Nokia DirectGraphics objects for lcdui Graphics. The constructor asks the mirror
 * connection once for the supported pixel formats, and requireDGContext lazily attaches one
 * DirectGraphicsImpl to each Graphics through its friend field, passing it that list. init
 * registers a new accessor as the shared access provider.
 */
package javax.microedition.lcdui;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectGraphicsAccess;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.util.Hashtable;

final class DirectGraphicsAccessor
  extends DirectGraphicsAccess
{
  private Hashtable instances = new Hashtable();
  private static final String UI_CONFIG_PATH = "com.nokia.phone.sdk.concept.mirrors.mid.NokiaUIConfig";
  /**
   * Stays an empty array if the format query fails, so contexts then get no formats.
   */
  private int[] supportedFormats = new int[0];
  
  DirectGraphicsAccessor()
  {
    loadSupportedFormats();
  }
  
  // Asks the mirrored UI config for the pixel formats it supports.
  private void loadSupportedFormats()
  {
    MirrorConnection connection = MEMirrorConnectionPool.getInstance().getConnection(1);
    // The connection is reserved for this exchange and released in finally, even when the request
    // throws.
    connection.reserve();
    try
    {
      MirrorOutputStream mirrorOutput = connection.getMirrorOutput();
      MirrorInputStream mirrorInput = connection.getMirrorInput();
      mirrorOutput.write(MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.mid.NokiaUIConfig", "getSupportedPixelFormats", false));
      mirrorOutput.flush();
      // The response header must be consumed before the array payload can be read.
      mirrorInput.readResponseHeader();
      supportedFormats = mirrorInput.readIntArray();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      connection.release();
    }
  }
  
  static void init()
  {
    setAccess(new DirectGraphicsAccessor());
  }
  
  protected DirectGraphics requireDGContext(Graphics graphics)
  {
    // Later calls reuse the cached context, so it keeps the formats it got when first created.
    if (graphics.friend == null)
    {
      DirectGraphicsImpl impl = new DirectGraphicsImpl(graphics);
      impl.setSupportedFormats(supportedFormats);
      graphics.friend = impl;
    }
    return (DirectGraphics)graphics.friend;
  }
}
