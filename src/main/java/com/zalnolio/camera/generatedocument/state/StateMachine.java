/*
 * Process-wide holder of one image manager and one task controller, created lazily by getInstance.
 * Creating the controller registers it with the EventBus, so the first getInstance call also
 * starts event delivery to it. Later calls return the same pair.
 */
package com.zalnolio.camera.generatedocument.state;

import com.zalnolio.camera.generatedocument.task.ImageManager;
import com.zalnolio.camera.generatedocument.task.ImageTaskController;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.log.Logger;

public class StateMachine {
    private static final Logger.Tag log = new Logger.Tag("GenericStateMachine");

    private static StateMachine instance = null;
    private MultiImageManager imageManager;
    private ImageTaskController taskController;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static StateMachine getInstance() {
        if (instance == null) {
            instance = new StateMachine();
        }
        return instance;
    }

    private StateMachine() {
        imageManager = new MultiImageManager();
        taskController = new ImageTaskController();
    }

    /**
     * Returned through the ImageManager interface, so the MultiImageManager-only methods are not
     * visible here.
     */
    public ImageManager getImageManager() {
        return imageManager;
    }

    public ImageTaskController getTaskController() {
        return taskController;
    }
}
