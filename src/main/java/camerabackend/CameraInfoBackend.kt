/*
 * Holds a TaggedDelegate for camera info and adds no behaviour.
 */
package camerabackend

import app.delegate.TaggedDelegate

class CameraInfoBackend(val cameraDelegate: TaggedDelegate)
