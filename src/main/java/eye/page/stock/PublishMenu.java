/*
 * Builds the "Publish" menu, whose items create a report, open a new blog post on the website,
 * take page or tab screenshots, pick a screenshot size and build a REST URL for a saved screener.
 * The constructor runs four builder methods in a fixed order, and that order decides the order in
 * which their items are created. The report and REST items appear only on pick-filter pages or
 * views, and the full-page screenshot item is left out on Mac. The size choices do not act right
 * away: each one sets the shared screenshotOptions field on the rendering service.
 */
package eye.page.stock;

import eye.client.connection.ClientConnectionService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.HasAccountMenu;
import eye.util.EncryptUtil;
import eye.util.FileUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

/**
 * Publish == share formal reports 
 * 
 * 
 */
public class PublishMenu extends HasAccountMenu {

    public PublishMenu() {
        super("Publish");
        createPublish();
        createWriteBlog();
        createScreenshots();
        createRestAPI();
    }

    protected void createPublish() {
        // The check is made once, when the menu is built, so a page view of any other kind gets no
        // report item at all.
        if (getPageView() instanceof PickFilterView) {
            new EyeMenuItem("Create Report", null, this) {

                public void actionPerformed(ActionEvent e) {
                    PublishMenu.this.getPageView().createExporter().init();
                }
            };
        }
    }

    protected void createRestAPI() {
        // This tests the current page from Env, not the page view that createPublish tests.
        if (Env.getPage() instanceof PickFilterPage) {
            EyeMenuItem restAPi = new EyeMenuItem("Publish for Rest API", this) {
                public void actionPerformed(ActionEvent arg0) {
                    Long id = Env.getPage().getRecordId();
                    // A screener that has never been saved has no record id, so the user is told
                    // to save it and nothing is copied.
                    if(id == null){
                        ServiceEnv.report("Screener must be saved");
                        return;
                    }
                    assert id != null;
                    // The screener token joins the id and the record type's enum name with "#", so
                    // record id 42 gives "42#" followed by that name.
                    String screener = id + "#"
                            + Env.getPage().getRecordType().name();
                    // The user name and password are joined with "#", and both this key and the
                    // screener token go through EncryptUtil.encrypt before they are put in the
                    // query.
                    String key = AuthService.get().getUserName() + "#"
                            + AuthService.get().getPassword();

                    key = EncryptUtil.encrypt(key);
                    screener = EncryptUtil.encrypt(screener);
                   // The query fixes date=today and metadata=false, and the message below tells
                   // the user how to pass other dates.
                   String out = ClientConnectionService.get().getAddress() + "RestControl/get?" +
                                           "key=" + key +
                                           "&screener=" + screener +
                                           "&date=today" +
                                           "&metadata=false";
                    ClipboardUtil.copyToClipboard(out);
                    ServiceEnv
                            .report("<HTML> The URL used to access your stock screener has been pasted to your clipboard. "
                                            + "Use date=today to get the most recent data, otherwise dates must be in the 2000-1-21 format.");
                }
            };
            add(restAPi);
        }
    }

    protected void createScreenshots() {
        // The F8 tab screenshot and the size submenu are still built on Mac.
        if (!FileUtil.isMac()) {
            new EyeMenuItem("Screenshot", "F7", this) {
                public void actionPerformed(ActionEvent arg0) {
                    SwingRenderingService.get().createPageScreenshot();
                }
            };
        }
        EyeMenuItem screenshotTab = new EyeMenuItem("Screenshot Tab", "F8",
                this) {
            public void actionPerformed(ActionEvent arg0) {
                S.docker.getActiveFrame().callScreenshot(true);
            }
        };
        screenshotTab.setToolTipText("Screenshot single tab");
        // The submenu is added to this menu explicitly at the end of the method.
        EyeMenu screenshots = new EyeMenu("Screenshot Options");
        new EyeMenuItem("Use Original size", screenshots) {
            public void actionPerformed(ActionEvent arg0) {
                // Null is the "original size" choice.
                SwingRenderingService.get().screenshotOptions = null;
            }
        };
        new EyeMenuItem("Use Blog Size(900px width)",
                screenshots) {
            public void actionPerformed(ActionEvent arg0) {
                SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.blog;
            }
        };
        new EyeMenuItem("Use Medium Size(600px width)",
                screenshots) {
            public void actionPerformed(ActionEvent arg0) {
                SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.medium;
            }
        };
        new EyeMenuItem("Use Small Size(400px width)",
                screenshots) {
            public void actionPerformed(ActionEvent arg0) {
                SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.small;
            }
        };

        add(screenshots);
    }

    /**
     * Unlike the other builders, this one is private, so subclasses cannot override it.
     */
    private void createWriteBlog() {
        new EyeMenuItem("Write a blog post", null, this) {

            public void actionPerformed(ActionEvent e) {
                ClientConnectionService.get().websiteLogin("wp-admin/post-new.php");
            }
        };
    }
}
