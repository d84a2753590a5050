// Stand-in for the PanoramaGL renderer (com.panoramagl, not served by any registry): the camera of a panorama.
// The stand-in shows the front face flat (see PLManager), so there is no camera to aim and the
// settings are not used.
package com.panoramagl;

public class PLCamera {
    public void setFov(float fov) {
    }

    public void setFovMin(float fovMin) {
    }

    public void setFovMax(float fovMax) {
    }

    public void setPitchMin(float pitchMin) {
    }

    public void setPitchMax(float pitchMax) {
    }

    public void setYawMin(float yawMin) {
    }

    public void setYawMax(float yawMax) {
    }

    public void setInitialLookAt(float pitch, float yaw) {
    }

    public void lookAt(float pitch, float yaw) {
    }
}
