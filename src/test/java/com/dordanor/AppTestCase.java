package com.dordanor;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.stubcamera.ImageFileCamera;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What every test of the running app shares: the servers' replacements for the class, the
 * device's services for each test, and after each test the app's uploader stopped (it must not
 * work on in the next test's files) and the camera setting cleared.
 */
public abstract class AppTestCase {

    @BeforeClass
    public static void startServers() throws Exception {
        // Once per class: the servers outlive every test of the class and stop only in
        // stopServers.
        StartApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        StartApp.stopServers();
    }

    @Before
    public void startDevice() {
        // Runs before every test, after the class's servers are up.
        StartApp.startDeviceServices();
    }

    @After
    public void stopApp() {
        CloudUploader.getInstance().destroy();
        System.clearProperty(ImageFileCamera.IMAGE_PROPERTY);
    }
}
