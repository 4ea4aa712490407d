package com.nokia.mid.appl.kqq4.qq.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Opens the application's record store (RmsFacade, 200 slots) at start and closes it at the
 * end; the persistable objects registered get a slot each, are read from it when registered and
 * written to it on save.
 */
public final class AppLifecycle {
    private static final Hashtable slots = new Hashtable();

    private AppLifecycle() {
    }

    public static void initialize() {
        RmsFacade.open("kqq4", 200, null);
    }

    public static void register(Persistable item) {
        Integer slot = new Integer(RmsFacade.nextIndex());
        slots.put(item, slot);
        byte[] data = RmsFacade.getRecord2(slot.intValue());
        if (data != null && data.length > 0) {
            try {
                item.readState(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void save(Persistable item) {
        Integer slot = (Integer) slots.get(item);
        if (slot == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            item.writeState(new DataOutputStream(bytes));
            RmsFacade.setRecord2(slot.intValue(), bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAll() {
        slots.clear();
    }

    public static void cleanup() {
        RmsFacade.close();
    }
}
