package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {
    @TempDir
    Path dir;

    @Test
    void credentialsCloneKeepsUserPasswordAndAttributesApart() {
        Credentials creds = new Credentials("admin", "secret");
        byte[] key = { 1, 2, 3 };
        creds.setAttribute("sshKey", key);
        creds.setAttribute("realm", "lab");

        Credentials copy = (Credentials) creds.clone();
        creds.clearCredentials();

        assertEquals("", creds.getUsername());
        assertNull(creds.getAttribute("realm"));
        assertEquals("admin", copy.getUsername());
        assertEquals("secret", copy.getPassword());
        assertSame(key, copy.getAttribute("sshKey"));
        assertEquals("lab", copy.getAttributeAsString("realm"));
        assertEquals("none", copy.getAttributeAsString("domain", "none"));
    }

    @Test
    void blockingQueueHandsOutInOrderAndWaits() throws Exception {
        BlockingQueue queue = new BlockingQueue();
        queue.add("a");
        queue.add("b");
        assertEquals("a", queue.remove(100));
        assertEquals("b", queue.remove());

        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            queue.add("c");
        }).start();
        assertEquals("c", queue.remove());

        assertThrows(ExceptionNoValue.class, () -> queue.remove(20));
        assertThrows(ExceptionInvalidArgument.class, () -> queue.remove(0));
    }

    @Test
    void classLoadingFallsBackToTheContextClassLoader() throws Exception {
        Files.writeString(dir.resolve("Plugged.java"), "public class Plugged {}");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                dir.resolve("Plugged.java").toString()));
        Thread me = Thread.currentThread();
        ClassLoader saved = me.getContextClassLoader();
        try (URLClassLoader plugin = new URLClassLoader(new URL[] { dir.toUri().toURL() })) {
            me.setContextClassLoader(plugin);
            assertSame(plugin, ClassLoading.forName("Plugged").getClassLoader());
            assertThrows(ClassNotFoundException.class, () -> ClassLoading.forName("NotThere"));
        } finally {
            me.setContextClassLoader(saved);
        }
    }

    @Test
    void comboBoxStoreKeepsRecentDistinctStringsAcrossAWriteAndRead() throws Exception {
        String file = dir.resolve("recent.txt").toString();
        DefaultComboBoxModelStringStore store = new DefaultComboBoxModelStringStore(file, false, 3);
        store.addElement(" a ");
        store.addElement("b");
        store.addElement("a");
        store.addElement("c");
        store.addElement("d");               // full: not added past the last entry
        store.insertElementAt("d", 0);       // drops the last one
        store.insertElementAt("b", 0);       // moves to the front
        store.insertElementAt("e", 3);       // full: not added past the last entry
        store.write();

        DefaultComboBoxModelStringStore read = new DefaultComboBoxModelStringStore(file, true, 3);
        assertEquals(List.of("b", "d", "a"),
                List.of(read.getElementAt(0), read.getElementAt(1), read.getElementAt(2)));
        assertEquals(3, read.getSize());
    }

    @Test
    void propertiesCompareReportsWhatDiffers() throws Exception {
        Path left = dir.resolve("left.properties");
        Path right = dir.resolve("right.properties");
        Files.writeString(left, "keyEqual=1\nkeyChanged=valueA\nkeyOnlyLeft=valueL\n");
        Files.writeString(right, "keyEqual=1\nkeyChanged=valueB\nkeyOnlyRight=valueR\n");

        String all = compare(new PropertiesCompare(left.toString(), right.toString(), true, true, true, true));
        for (String s : List.of("keyChanged", "valueA", "valueB", "keyOnlyLeft", "valueL", "keyOnlyRight", "valueR"))
            assertTrue(all.contains(s), s);
        assertFalse(all.contains("keyEqual"));

        String some = compare(new PropertiesCompare(left.toString(), right.toString(), false, true, false, false));
        assertTrue(some.contains("keyOnlyLeft"));
        for (String s : List.of("valueL", "keyChanged", "keyOnlyRight"))
            assertFalse(some.contains(s), s);
    }

    private static String compare(PropertiesCompare compare) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            compare.performCompare();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void patchRepacksAFixedSizeDialogAndKeepsItFixed() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = new JDialog();
            dialog.add(new JLabel("settings"));
            dialog.setResizable(false);
            new Patch().fixNonResizableDlg(dialog);
            assertFalse(dialog.isResizable());
            assertEquals(dialog.getPreferredSize(), dialog.getSize());
            dialog.dispose();
        });
    }
}
