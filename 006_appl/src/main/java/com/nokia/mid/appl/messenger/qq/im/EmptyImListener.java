package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

 //<editor-fold defaultstate="" desc="class EmptyImListener">
final class EmptyImListener implements StatusView, UiHandler 
{
  
 //<editor-fold defaultstate="" desc="onStart()">  
    public final void onEnter()   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onStop()">
    public final void onHide()   {   }
 //</editor-fold>
   
 //<editor-fold defaultstate="" desc="canHandle()">
    public final boolean handleResult(ChatThread contact, ChatMessage msg)   {  return false; }
 //</editor-fold> 
  
 //<editor-fold defaultstate="" desc="onData()">
    public final void onPacket(byte type, byte subtype, String data, byte[] payload)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onText()">
    public final void onClose(StringBuffer con, boolean reset)   {  }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onCode()">
    public final void setStatusText(short code)   {   }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onResume()">
    public final void refresh()   { }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onPause()">
    public final void refreshAll()   {   }
 //</editor-fold>
 
 //<editor-fold defaultstate="" desc="onReset()">
    public final void showTabZero()   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onFinish()">
    public final void showTabOne()   {   }
 //</editor-fold> 

 //<editor-fold defaultstate="" desc="onItem()">
    public final void showContactInfo(ChatThread obj)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onList()">
    public final void onItems(Vector groups)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onCheck()">
    public final boolean onKey(int confirm)   {  return false; }
 //</editor-fold> 
  
 //<editor-fold defaultstate="" desc="onEvent()">
    public final void onDelay(short type, long param)   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onError()">
    public final void showListTab()   {  }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onClear()">
    public final void showTabThree()   {   }
 //</editor-fold>
  
 //<editor-fold defaultstate="" desc="onClose()">
    public final void clearCache()   {   }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onRefresh()">
    public final void onShow()   {  }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onUpdate()">
    public final void notifyOk()   {  } 
 //</editor-fold> 
}
// </editor-fold>
