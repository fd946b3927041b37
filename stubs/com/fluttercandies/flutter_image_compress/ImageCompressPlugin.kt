// Stand-in for the image compression plugin: only its debug-log switch.
package com.fluttercandies.flutter_image_compress

object ImageCompressPlugin {
    var showLog = false
}
