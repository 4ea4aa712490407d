package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * Subscribe: the other phone asks over the L2CAP service to subscribe; the phone asks its user,
 * who accepts; it answers "accepted", asks "Subscribe Bob?" (notification), and Yes counts the
 * subscription.
 */
public class SubscribeTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void anAcceptedSubscriptionIsAnsweredAndCounted() throws Exception {
        serviceOn();
        OtherPhone.search();
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return OtherPhone.subscribe("Bob");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        await("the request", () -> phone.texts().contains("Bob wants to subscribe"));
        command("Accept");
        await("the notification question", () -> phone.texts().contains("Subscribe Bob?"));
        String document = answer.get();
        assertTrue(document, document != null && document.contains(">accepted<"));
        command("Yes");
        await("the main screen", () -> titled("Sensor") && hasRow("Mode"));
        pick("Mode");
        await("the preferences", () -> titled("Preferences"));
        // Notification on (Yes) turns broadcasting on too.
        assertEquals(Arrays.asList("Sound / Off", "Broadcast / On", "Blocked / 0 blocked", "Subscribed / 1 subscribed"),
                rows());
    }
}
