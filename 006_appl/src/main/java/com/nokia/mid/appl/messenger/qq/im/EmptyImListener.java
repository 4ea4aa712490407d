package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

 //<editor-fold defaultstate="" desc="class EmptyImListener">
final class EmptyImListener implements StatusView, UiHandler 
{
  
 //<editor-fold defaultstate="" desc="onStart()">  
    public final void onStart()   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onStop()">
    public final void onStop()   {   }
 //</editor-fold>
   
 //<editor-fold defaultstate="" desc="canHandle()">
    public final boolean canHandle(ChatThread contact, ChatMessage msg)   {  return false; }
 //</editor-fold> 
  
 //<editor-fold defaultstate="" desc="onData()">
    public final void onData(byte type, byte subtype, String data, byte[] payload)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onText()">
    public final void onText(StringBuffer con, boolean reset)   {  }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onCode()">
    public final void onCode(short code)   {   }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onResume()">
    public final void onResume()   { }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onPause()">
    public final void onPause()   {   }
 //</editor-fold>
 
 //<editor-fold defaultstate="" desc="onReset()">
    public final void onReset()   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onFinish()">
    public final void onFinish()   {   }
 //</editor-fold> 

 //<editor-fold defaultstate="" desc="onItem()">
    public final void onItem(ChatThread obj)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onList()">
    public final void onList(Vector groups)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onCheck()">
    public final boolean onCheck(int confirm)   {  return false; }
 //</editor-fold> 
  
 //<editor-fold defaultstate="" desc="onEvent()">
    public final void onEvent(short type, long param)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onError()">
    public final void onError()   {  }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onClear()">
    public final void onClear()   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onClose()">
    public final void onClose()   {   }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onRefresh()">
    public final void onRefresh()   {  }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onUpdate()">
    public final void onUpdate()   {  } 
 //</editor-fold> 
}
// </editor-fold>
