package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberMethod;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusIndexTest {

    /** The app's default bus carries the generated index, and an event posted on it reaches a registered subscriber. */
    @Test
    public void postedEventReachesSubscriberThroughTheIndex() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(EventBus.getDefault().toString(), EventBus.getDefault().toString().contains("indexCount=1"));

        AtomicInteger playerAsked = new AtomicInteger();
        QueueController controller = new QueueController(ctx, () -> {
            playerAsked.incrementAndGet();
            return null;
        });
        controller.attach();
        try {
            EventBus.getDefault().post(new Events.AudioPermissionGrantedEvent());
            assertEquals(1, playerAsked.get());
        } finally {
            controller.detach();
        }
        EventBus.getDefault().post(new Events.AudioPermissionGrantedEvent());
        assertEquals(1, playerAsked.get());
    }

    private static Object field(SubscriberMethod m, String name) throws Exception {
        Field f = SubscriberMethod.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(m);
    }

    /**
     * With an index entry EventBus no longer scans the class, so each entry must name exactly the class's
     * @Subscribe handlers, with their event type, thread mode and stickiness, on a class it can call.
     */
    @Test
    public void everyIndexEntryMatchesItsClassHandlers() throws Exception {
        Field f = MytEventBusIndex.class.getDeclaredField("SUBSCRIBER_INDEX");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Class<?>, SubscriberInfo> index = (Map<Class<?>, SubscriberInfo>) f.get(null);
        assertTrue(index.size() > 10);
        for (Map.Entry<Class<?>, SubscriberInfo> e : index.entrySet()) {
            Class<?> c = e.getKey();
            // EventBus calls the handlers by reflection from its own package: a class it can't reach fails each post.
            assertTrue(c.getName(), Modifier.isPublic(c.getModifiers()));
            TreeSet<String> indexed = new TreeSet<>();
            for (SubscriberMethod m : e.getValue().getSubscriberMethods()) {
                indexed.add(((Method) field(m, "method")).getName() + "(" + ((Class<?>) field(m, "eventType")).getName() + ") "
                        + field(m, "threadMode") + " sticky=" + field(m, "sticky"));
            }
            TreeSet<String> declared = new TreeSet<>();
            for (Method m : c.getDeclaredMethods()) {
                Subscribe s = m.getAnnotation(Subscribe.class);
                if (s != null && !m.isBridge() && !m.isSynthetic() && m.getParameterTypes().length == 1) {
                    declared.add(m.getName() + "(" + m.getParameterTypes()[0].getName() + ") " + s.threadMode() + " sticky=" + s.sticky());
                }
            }
            assertEquals(c.getName(), declared, indexed);
        }
    }
}
