/*
 * Fills static fields with localized text fetched from Localizer.localize by numeric index. A
 * single call to load reads every entry in a fixed sequence. Most fields take a plain lookup,
 * which passes no arguments, while a few entries are formatted from load's parameters or from the
 * level digits 1 to 4. Other classes read the fields directly, so none of them hold text until
 * load has run.
 */
package com.nokia.mid.appl.rally3d;

/**
 * Holds the application's localized strings.
 */
final class Strings {

    /**
     * Each tNN field holds one string set by load; the digits give its order in this class, not
     * the Localizer index it comes from, e.g. t00 is read from index 105.
     */
    static String t00;
    static String t01;
    static String t02;
    static String t03;
    static String t04;
    static String t05;
    static String t06;
    static String t07;
    static String t08;
    static String t09;
    static String t10;
    static String t11;
    static String t12;
    static String t13;
    static String t14;
    static String t15;
    static String t16;
    static String t17;
    static String t18;
    static String t19;
    static String t20;
    static String t21;
    /**
     * Eight entries: slots 0, 2 and 4 to 7 are plain lookups, slot 1 is formatted by index 1 from
     * arg1 to arg4, and slot 3 by index 0 from num1 and num2.
     */
    static String[] out0;
    static String t22;
    static String t23;
    static String t24;
    static String t25;
    static String t26;
    static String t27;
    static String t28;
    static String t29;
    static String t30;
    /**
     * Twelve entries filled out of index order: slot 0 from index 73, slots 1 to 8 from 77 to 84,
     * and slots 9 to 11 from 74 to 76.
     */
    static String[] results;
    static String t31;
    /**
     * Four entries read from indices 10 to 13, in order.
     */
    static String[] messages;
    static String t32;
    static String t33;
    static String t34;
    static String t35;
    static String t36;
    static String t37;
    static String t38;
    static String t39;
    static String t40;
    static String t41;
    static String t42;
    /**
     * Four labels, all from index 44, each formatted with its one-based level digit as the only
     * argument.
     */
    static String[] levels;
    static String[] cars;
    static String t43;
    static String t44;
    /**
     * Six entries, each from its own index in the order listed in load.
     */
    static String[] map;
    /**
     * Four entries, each from its own index in the order listed in load.
     */
    static String[] slots;
    static String t45;
    static String t46;
    static String t47;
    static String t48;
    static String t49;
    static String t50;
    static String t51;
    static String t52;
    static String t53;
    static String t54;
    static String t55;
    static String t56;
    static String t57;
    static String t58;
    static String t59;
    static String t60;
    static String t61;
    static String t62;
    /**
     * True only when the text at index 104 is exactly "1".
     */
    static boolean soundOn;

    /**
     * Each call allocates new arrays and reassigns every field, so calling it again with other
     * arguments replaces all the text.
     */
    static void load(String singleArg, String arg1, String arg2, String arg3, String arg4, int num1, int num2) {
        results = new String[12];
        messages = new String[4];
        levels = new String[4];
        map = new String[6];
        slots = new String[4];
        cars = new String[3];
        out0 = new String[8];
        // Reused for both formatted entries of out0.
        String[] args = new String[4];
        String[] singleArgs = new String[1];
        soundOn = lookup(104).equals("1");
        t00 = lookup(105);
        t01 = lookup(101);
        t02 = lookup(100);
        t03 = lookup(106);
        t04 = lookup(107);
        t05 = lookup(98);
        t06 = lookup(99);
        t07 = lookup(95);
        t08 = lookup(70);
        t09 = lookup(16);
        t10 = lookup(17);
        t11 = lookup(38);
        t12 = lookup(39);
        t13 = lookup(92);
        lookup(64);
        lookup(62);
        lookup(63);
        lookup(61);
        t14 = lookup(86);
        t15 = lookup(87);
        t18 = lookup(66);
        t19 = lookup(67);
        t16 = lookup(5);
        t17 = lookup(6);
        t20 = lookup(45);
        t21 = lookup(46);
        out0[0] = lookup(22);
        args[0] = arg1;
        args[1] = arg2;
        args[2] = arg3;
        args[3] = arg4;
        out0[1] = Localizer.localize(1, args);
        out0[2] = lookup(18);
        // Only slots 0 and 1 are overwritten, so index 0 is formatted with num1, num2, arg3 and
        // arg4; for num1 3 and num2 10 the first two arguments become "3" and "10".
        args[0] = num1 + "";
        args[1] = num2 + "";
        out0[3] = Localizer.localize(0, args);
        out0[4] = lookup(72);
        out0[5] = lookup(3);
        out0[6] = lookup(40);
        out0[7] = lookup(2);
        t22 = lookup(41);
        t23 = lookup(96);
        t24 = lookup(97);
        t25 = lookup(103);
        lookup(93);
        t26 = lookup(50);
        t27 = lookup(51);
        t28 = lookup(23);
        t29 = lookup(33);
        t30 = lookup(57);
        results[0] = lookup(73);
        results[1] = lookup(77);
        results[2] = lookup(78);
        results[3] = lookup(79);
        results[4] = lookup(80);
        results[5] = lookup(81);
        results[6] = lookup(82);
        results[7] = lookup(83);
        results[8] = lookup(84);
        results[9] = lookup(74);
        results[10] = lookup(75);
        results[11] = lookup(76);
        t31 = lookup(56);
        messages[0] = lookup(10);
        messages[1] = lookup(11);
        messages[2] = lookup(12);
        messages[3] = lookup(13);
        t32 = lookup(65);
        t33 = lookup(4);
        t34 = lookup(30);
        t35 = lookup(9);
        t36 = lookup(108);
        t37 = lookup(102);
        t38 = lookup(19);
        t39 = lookup(20);
        t40 = lookup(43);
        t41 = lookup(47);
        // Overwritten before each call, so every localize call sees only the value set just before
        // it; t42 uses the caller's singleArg.
        singleArgs[0] = singleArg;
        t42 = Localizer.localize(48, singleArgs);
        singleArgs[0] = "1";
        levels[0] = Localizer.localize(44, singleArgs);
        singleArgs[0] = "2";
        levels[1] = Localizer.localize(44, singleArgs);
        singleArgs[0] = "3";
        levels[2] = Localizer.localize(44, singleArgs);
        singleArgs[0] = "4";
        levels[3] = Localizer.localize(44, singleArgs);
        cars[0] = lookup(49);
        cars[1] = lookup(59);
        cars[2] = lookup(27);
        t43 = lookup(91);
        t44 = lookup(71);
        map[0] = lookup(25);
        map[1] = lookup(55);
        map[2] = lookup(69);
        map[3] = lookup(26);
        map[4] = lookup(24);
        map[5] = lookup(35);
        slots[0] = lookup(28);
        slots[1] = lookup(60);
        slots[2] = lookup(8);
        slots[3] = lookup(42);
        t45 = lookup(85);
        t46 = lookup(14);
        t47 = lookup(29);
        t48 = lookup(15);
        t49 = lookup(68);
        t50 = lookup(94);
        t51 = lookup(53);
        t52 = lookup(52);
        t53 = lookup(54);
        t54 = lookup(21);
        t55 = lookup(36);
        t56 = lookup(89);
        t57 = lookup(58);
        t58 = lookup(88);
        t59 = lookup(90);
        t60 = lookup(34);
        t61 = lookup(37);
        t62 = lookup(7);
    }

    /**
     * Passes a null argument array, the form used for every text that needs no formatting.
     */
    private static String lookup(int index) {
        return Localizer.localize(index, null);
    }
}
