package com.nokia.mid.appl.emcl2;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public class ProgressDialog implements Runnable {
    Form form;
    Gauge gauge;
    int gaugeMax;
    /**
     * INFINITE means no time limit, so the animation runs until another screen becomes current.
     */
    int timeoutMs = INFINITE;
    long startTime;
    final static int MIDDLE_TIME = 10;
    final static int INFINITE = -1;
    protected boolean active;


    /**
     * Creates a busy dialog with an animated gauge
     * that runs until another screen is shown.
     */
    public ProgressDialog(int pGaugeMax) {
        this(pGaugeMax, INFINITE);
    }//ProgressDialog


    /**
     * Creates a busy dialog with an animated gauge. A gauge maximum of
     * INFINITE shows an alert instead.
     */
    public ProgressDialog(int pGaugeMax, int pTimeoutMs) {
        timeoutMs = pTimeoutMs;
        // For INFINITE only an alert is shown. No form, gauge or thread is created, so gauge stays
        // null.
        if (pGaugeMax == INFINITE) {
            MailUtil.showAlert(LangStrings.getString(96),
                    EMCL2.mainList);
        } else {
            form = new Form("");
            gaugeMax = pGaugeMax;
            gauge = new Gauge(LangStrings.getString(109),
                    false,
                    gaugeMax,
                    0);
            gauge.setLayout(Item.LAYOUT_CENTER +
                    Item.LAYOUT_VCENTER +
                    Item.LAYOUT_EXPAND +
                    Item.LAYOUT_VEXPAND +
                    Item.LAYOUT_2 +
                    Item.LAYOUT_NEWLINE_BEFORE);
            form.append(gauge);
            // Commands on the form go to the main controller.
            form.setCommandListener(EMCL2.instance);
            EMCL2.display.setCurrent(form);
            Thread th = new Thread(this);
            th.start();
        }//if
    }//ProgressDialog

    public void run() {
        int progressValue = 0;
        boolean progressDirection = false;
        startTime = System.currentTimeMillis();
        boolean cont = true;
        try {
            Thread.sleep(10);
            while (cont) {
                // change direction ?
                if (progressValue == 0 ||
                        progressValue == gaugeMax) {
                    // The value bounces between 0 and gaugeMax, and the first pass flips to
                    // counting up. With a maximum of 10 it runs 1 to 10, then 9 down to 0, and so
                    // on.
                    progressDirection = !progressDirection;
                }//if
                if (progressDirection) {
                    progressValue++;
                } else {
                    progressValue--;
                }//if
                gauge.setValue(progressValue);
                // Do not overdo it
                Thread.sleep(50);
                // Check if dialog is still present
                // Exit if another dialog interrupted
                Displayable d = EMCL2.display.getCurrent();
                // With a time limit, the loop ends on time even if the form is still shown.
                // Without one, it ends once another screen is current or none is.
                if (timeoutMs > INFINITE) {
                    if (System.currentTimeMillis() - startTime > timeoutMs) {
                        cont = false;
                    }//if
                } else {
                    if (
                            d == null ||
                                    !d.equals(form)
                            ) {
                        cont = false;
                    }//if
                }//if
            }//while
        } catch (Exception oops) {
        }//try
    }//run


}//class
