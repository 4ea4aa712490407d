package com.nokia.mid.appl.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import testkit.Phone;
import testkit.Reach;

/** Starts the search client against the local search server and drives its screens. */
final class SearchPhone {

    final Phone phone;

    private SearchPhone(Phone phone) {
        this.phone = phone;
    }

    /** The server on its port (one already running there, as ./run's, serves the same), then the client. */
    static SearchPhone start() throws Exception {
        try {
            SearchServer.start(SearchServer.PORT);
        } catch (java.net.BindException e) {
            // The port's server is already up.
        }
        Map<String, String> props = new HashMap<>();
        props.put("MIDlet-Version", "1.0.0");
        props.put("UpdateServerAddress", "http://127.0.0.1:" + SearchServer.PORT + "/update");
        return new SearchPhone(Phone.start("com.nokia.mid.appl.search.SearchMIDlet", 240, 320, props));
    }

    Displayable screen(String type) {
        return phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals(type));
    }

    /** Waits until the current screen draws this text. */
    void drawn(String text) {
        Phone.until("the screen draws " + text, () -> phone.drawnTexts(240, 320).contains(text));
    }

    /** Chooses a country on the country form, as the select key on its entry does. */
    void country(String name) {
        ChoiceGroup choice = (ChoiceGroup) ((Form) screen("LocationSelection")).get(1);
        for (int i = 0; i < choice.size(); i++) {
            if (choice.getString(i).equals(name)) {
                choice.setSelectedIndex(i, true);
            }
        }
        choice.notifyStateChanged();
    }

    /** From the start: the note, the country form, Finland, the main view with its providers. */
    void toMainView() {
        phone.waitFor(d -> phone.texts().contains("No providers. Select a country."));
        phone.command("OK");
        country("Finland");
        Displayable main = screen("MainView");
        drawn("Web search");
        // The country's startup worker shows the main view once more (a fresh stack) when it ends.
        Phone.until("the startup check has ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("StartupCountryWorker")));
        // The providers' check that the country started has ended and an entry has the focus.
        Phone.until("the main view is ready", () -> !(Boolean) Reach.get(main, "updateInProgress")
                && (Integer) Reach.call(main, "getFocusedIndex") >= 0);
        Phone.settle();
    }

    void selectResult() {
        selectResult(0);
    }

    /**
     * Moves to the result at this place (0: the first) and runs its Select: the OK command of
     * priority 0 (the page links' Select is OK of priority 1; an item's own Select is ITEM).
     */
    void selectResult(int place) {
        // Once the page is in: its title is put before the results then.
        resultsDone();
        Displayable d = phone.current();
        int target = place;
        while (!Reach.call(d, "get", target - place).getClass().getSimpleName().equals("SearchProviderItem")) {
            target++;
        }
        // A key also refreshes the list's commands from the focused row: a lone result's Select
        // comes only then. Each key is handled on the phone's event thread: the focus is read after it.
        phone.press(Phone.DOWN);
        phone.serially();
        for (int i = 0; i < (Integer) Reach.call(d, "size"); i++) {
            int focused = (Integer) Reach.call(d, "getFocusedIndex");
            if (focused == target) {
                break;
            }
            phone.press(focused < target ? Phone.DOWN : Phone.UP);
            phone.serially();
        }
        Command[] select = new Command[1];
        Phone.until("the results' Select", () -> {
            for (Command c : Phone.commands(d)) {
                if (c.getCommandType() == Command.OK && c.getPriority() == 0 && c.getLabel().equals("Select")) {
                    select[0] = c;
                }
            }
            return select[0] != null;
        });
        phone.run(select[0], d);
    }

    /**
     * Waits until the result list has taken its whole page (its page commands act only then) and
     * its done() has ended: done() marks the page in before it puts the title at the top.
     */
    void resultsDone() {
        Phone.until("the results are in", () -> phone.current().getClass().getSimpleName().equals("ResultView")
                && (Boolean) Reach.call(phone.current(), "isDoneCalled")
                && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
                        f -> f.getClassName().equals(PACKAGE + "ui.views.ResultView") && f.getMethodName().equals("done")));
    }

    /** From now on the phone's platform requests (browser, calls) are noted here, and none is run. */
    static List<String> platformRequests() {
        List<String> requests = new CopyOnWriteArrayList<>();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(SearchPhone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        return requests;
    }

    /**
     * From the main view: Select on the Web entry (its category has two providers), then, in the
     * provider list, Select on the named provider; once the note on the new default is dismissed,
     * its search form opens.
     */
    void provider(String name) {
        phone.press(Phone.DOWN);
        phone.command("Select");
        Displayable list = screen("PluginSelectionView");
        Vector<?> plugins = (Vector<?>) Reach.get(list, "plugins");
        Object item = null;
        for (int i = 0; i < plugins.size(); i++) {
            if (name.equals(Reach.call(Reach.get(plugins.elementAt(i), "serviceProvider"), "getText"))) {
                item = ((Vector<?>) Reach.get(list, "items2")).elementAt(i);
            }
        }
        for (int i = 0; i < plugins.size() && Reach.call(list, "get", Reach.call(list, "getFocusedIndex")) != item; i++) {
            phone.press(Phone.DOWN);
        }
        phone.command("Select");
        phone.waitFor(d -> phone.texts().contains(name + " is the default for Web"));
        // The emulator's notes stay until dismissed (its default timeout is FOREVER). The list's
        // watcher polls until the note shows, then until it is gone: OK once it has seen it.
        int shownLoop = source("ui/views/PluginSelectionView.java").indexOf("while (alert.isShown()) {") + 1;
        Phone.until("the watcher has seen the note", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).anyMatch(f -> f.getClassName().startsWith(PACKAGE + "ui.views.PluginSelectionView$")
                        && f.getMethodName().equals("run") && f.getLineNumber() >= shownLoop));
        phone.command("OK");
        screen("MSUISearchForm");
    }

    private static final String PACKAGE = "com.nokia.mid.appl.search.";

    /** The lines of one of the client's sources, each trimmed. */
    private static List<String> source(String file) {
        try {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("src/main/java/com/nokia/mid/appl/search/" + file))) {
                lines.add(line.trim());
            }
            return lines;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Types the term into the search form's field and runs Search. */
    void search(String term) {
        Form form = (Form) screen("MSUISearchForm");
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(term);
                form.get(i).notifyStateChanged();
            }
        }
        phone.command("Search");
    }
}
