/*
 * Runs the demo servlet in an embedded Jetty on a free port and drives it with headless Chromium.
 * The tests check that a tracked popup moves with its field while an untracked one does not.
 * Server and driver are shared, started once before all tests and stopped once after. Each test
 * loads a fresh page, opens a popup by keyboard, measures the popup's top relative to the field,
 * pushes the layout down 75 px with a script and measures again.
 */
package org.vaadin.patrik.addon.demo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The example in headless Chromium. Popups open from the keyboard: a mouse event makes
 * VFilterSelect place its popup itself.
 */
public class PopupTrackingBrowserTest {

    private static Server server;
    private static WebDriver driver;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read from the first connector
        // after start.
        server = new Server(new InetSocketAddress("localhost", 0));
        // SESSIONS adds an HTTP session handler for the servlet's sessions.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(DemoUI.Servlet.class, "/*");
        server.setHandler(context);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking");
        driver = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
    }

    @AfterClass
    public static void stop() throws Exception {
        driver.quit();
        server.stop();
    }

    /**
     * Opens the box's popup, moves the field 75 px down, returns the change of their offset.
     */
    private int offsetChange(String id) throws InterruptedException {
        // Loading the page again gives a new UI, so each call starts with the popup closed and no
        // padding.
        driver.get(url);
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
        // Waits for the input inside the element with the given id, then opens the popup with the
        // down arrow.
        wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector("#" + id + " input")))
                .sendKeys(Keys.ARROW_DOWN);
        wait.until(ExpectedConditions.presenceOfElementLocated(By.className("v-filterselect-suggestpopup")));
        // The connector measures the offset at its first poll after the popup shows
        Thread.sleep(500);
        int before = offset(id);
        // Padding the first vertical layout shifts its children, the field included, down 75 px.
        script("document.querySelector('.v-verticallayout').style.paddingTop = '75px'");
        // Gives the tracker time to see the move and place the popup again.
        Thread.sleep(500);
        return offset(id) - before;
    }

    /**
     * Popup top minus field top in CSS pixels; the script returns a Number, and intValue drops any
     * fraction.
     */
    private int offset(String id) {
        return ((Number) script("return document.querySelector('.v-filterselect-suggestpopup')"
                + ".getBoundingClientRect().top - document.getElementById('" + id
                + "').getBoundingClientRect().top")).intValue();
    }

    private Object script(String js) {
        return ((JavascriptExecutor) driver).executeScript(js);
    }

    @Test
    public void trackedPopupFollowsField() throws Exception {
        // A tracked popup keeps its offset, so the change should be 0, within 5 px.
        assertEquals(0, offsetChange("tracked"), 5);
    }

    @Test
    public void untrackedPopupStaysPut() throws Exception {
        // An untracked popup stays while the field drops 75 px, so the offset shrinks by 75,
        // within 5 px.
        assertEquals(-75, offsetChange("untracked"), 5);
    }
}
