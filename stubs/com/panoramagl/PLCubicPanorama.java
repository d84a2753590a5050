// Stand-in for the PanoramaGL renderer (com.panoramagl, not served by any registry): a cube panorama, six face
// images (0 is the front face) and a camera.
package com.panoramagl;

public class PLCubicPanorama {
    final PLImage[] faces = new PLImage[6];
    private final PLCamera mCamera = new PLCamera();

    public void setImage(PLImage image, int face) {
        faces[face] = image;
    }

    public PLCamera getCamera() {
        return mCamera;
    }
}
