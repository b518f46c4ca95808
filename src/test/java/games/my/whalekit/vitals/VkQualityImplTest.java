/*
 * Tests VkQualityImpl, which decides whether to append -force-vulkan or -force-gles to the Unity
 * command line. run() follows the call order the class needs: RunAsync with the meta-data bundle
 * and command line, Wait, then Apply, which returns the command line with any chosen flag
 * appended. Cases cover an API flag already present, the check turned off, no Vulkan, custom
 * device-list files, the kill-switch file left after a GLES result, and the force-GLES file.
 * Device lists are written to the app's files directory and matched against Build.MODEL.
 */
package games.my.whalekit.vitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VkQualityImplTest {
    private static final String CMD = "-logFile log.txt";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void forgetCustomFile() throws Exception {
        // The custom file name and path are static and outlive an instance: leave them as a fresh process has them.
        for (String name : new String[] {"_customConfigName", "_customConfigPath"}) {
            Field field = VkQualityImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
    }

    private void setVulkan(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, present);
    }

    private static Bundle metaData(boolean runVkQuality, String customFile) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("runVkQuality", runVkQuality);
        bundle.putString("customVkQualityFilePath", customFile);
        return bundle;
    }

    private String run(Bundle metaData, String cmdLine) {
        VkQualityImpl impl = new VkQualityImpl(app);
        impl.RunAsync(metaData, cmdLine);
        impl.Wait();
        return impl.Apply(cmdLine);
    }

    private void writeDeviceList(String name) throws Exception {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), name))) {
            // Build.MODEL follows another name, so the device matches only if every line is
            // compared.
            writer.write("some-other-phone\n" + Build.MODEL + "\n");
        }
    }

    @Test
    public void existingApiFlagSkipsTheCheck() {
        setVulkan(true);
        // With -force-gles already present, the command line comes back unchanged and no
        // kill-switch file is written, which shows the check never ran.
        assertEquals(CMD + " -force-gles", run(metaData(true, ""), CMD + " -force-gles"));
        assertFalse(VkQualityImpl.getKillSwitchFile(app).exists());
    }

    @Test
    public void runVkQualityFalseGivesNoOverride() {
        setVulkan(true);
        assertEquals(CMD, run(metaData(false, ""), CMD));
    }

    @Test
    public void customFileWithoutVkqSuffixIsIgnored() throws Exception {
        setVulkan(true);
        writeDeviceList("devices.txt");
        // devices.txt lacks the .vkq suffix, so it is not used as the list; the built-in data then
        // decides and gives GLES.
        assertEquals(CMD + " -force-gles", run(metaData(true, "devices.txt"), CMD));
    }

    @Test
    public void customVkqFileListingTheDeviceGivesVulkan() throws Exception {
        setVulkan(true);
        writeDeviceList("devices.vkq");
        // The listed model makes the check choose Vulkan.
        assertEquals(CMD + " -force-vulkan", run(metaData(true, "devices.vkq"), CMD));
    }

    @Test
    public void deviceWithoutVulkanGivesNoOverride() {
        setVulkan(false);
        assertEquals(CMD, run(metaData(true, ""), CMD));
    }

    @Test
    public void builtInDataGivesGlesThenKillSwitchSkipsTheNextCheck() {
        setVulkan(true);
        assertEquals(CMD + " -force-gles", run(metaData(true, ""), CMD));
        assertTrue(VkQualityImpl.getKillSwitchFile(app).exists());
        // The first GLES result leaves the kill-switch file behind; the second run sees it and
        // skips the check, so no flag is appended.
        assertEquals(CMD, run(metaData(true, ""), CMD));
    }

    @Test
    public void forceGlesFileForcesGles() throws Exception {
        setVulkan(true);
        writeDeviceList("devices.vkq");
        assertTrue(VkQualityImpl.getForceGlesFile(app).createNewFile());
        // The force-GLES file wins over a device list that on its own would give -force-vulkan.
        assertEquals(CMD + " -force-gles", run(metaData(true, "devices.vkq"), CMD));
    }

    @Test
    public void runSyncDecidesInlineAndApplyOnNullGivesFlagAlone() {
        setVulkan(true);
        VkQualityImpl impl = new VkQualityImpl(app);
        // RunSync decides on the calling thread, so Apply needs no Wait; with a null command line,
        // Apply returns the flag alone.
        impl.RunSync(metaData(true, ""), null);
        assertEquals("-force-gles", impl.Apply(null));
    }
}
