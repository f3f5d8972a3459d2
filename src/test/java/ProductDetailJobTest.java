import org.junit.jupiter.api.Test;

/**
 * Job "product detail and info" in the carousel layout (setting 4): Information on the Blue poster
 * shows its text; FIRE on it shows its details screen, which loads the product's picture (setting
 * 60 is on); Back returns to the folder. FIRE on a folder still opens the folder.
 */
class ProductDetailJobTest {

    @Test
    void informationThenDetailsWithPicture() throws Exception {
        AppHarness.start();
        Settings.setValue((short) 4, "1");
        AppHarness.startToRoot();
        AppHarness.key(-4);
        AppHarness.waitForText("selected=Stand-in catalog", 5000);
        AppHarness.key(-5);
        AppHarness.waitForText("page=Stand-in catalog selected=Pictures", 5000);
        AppHarness.key(-5);
        AppHarness.waitForText("page=Pictures selected=Red square", 5000);
        AppHarness.waitForIdle(5000);
        AppHarness.key(-4);
        AppHarness.waitForText("selected=Blue poster", 5000);
        AppHarness.command("Information");
        AppHarness.waitForText("[Blue poster A blue picture for sale]", 5000);
        AppHarness.command("Back");
        AppHarness.waitForText("page=Pictures selected=Blue poster", 5000);
        AppHarness.key(-5);
        AppHarness.waitFor("ProductDetailScreen", 5000);
        AppHarness.waitForRequest("path=/dl/poster-preview.png, status=200");
        AppHarness.command("Back");
        AppHarness.waitForText("page=Pictures selected=Blue poster", 5000);
    }
}
