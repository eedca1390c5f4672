package com.philips.lighting.model;

/**
 * Stand-in for the light SDK's PHScene: a stored scene with its lights and whether it is active.
 */
public class PHScene {

    /**
     * Whether the bridge reports the scene as active.
     */
    public enum PHSceneActiveState {
        SCENE_STATE_UNKNOWN,
        SCENE_STATE_ACTIVE,
        SCENE_STATE_INACTIVE
    }

    private String sceneIdentifier;
    private String name;
    private PHSceneActiveState activeState = PHSceneActiveState.SCENE_STATE_UNKNOWN;
    private String[] lightIdentifiers;

    public void setSceneIdentifier(String sceneIdentifier) {
        this.sceneIdentifier = sceneIdentifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActiveState(PHSceneActiveState activeState) {
        this.activeState = activeState;
    }

    public void setLightIdentifiers(String[] lightIdentifiers) {
        this.lightIdentifiers = lightIdentifiers;
    }
}
