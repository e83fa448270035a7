package com.obletix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Shows the camera preview and decodes each preview frame with ZXing until one holds a QR code.
 * Finishes RESULT_OK with the extra "qr", or RESULT_CANCELED with the extra "error".
 */
@Suppress("DEPRECATION")
class ScannerActivity : Activity(), Camera.PreviewCallback {
  private var camera: Camera? = null
  private val reader = QRCodeReader()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(TextView(this).apply { text = intent.getStringExtra("scanText") ?: "Scan QR code" })
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      finishWithError("camera permission denied")
      return
    }
    try {
      camera = Camera.open().apply {
        setPreviewCallback(this@ScannerActivity)
        startPreview()
      }
    } catch (e: RuntimeException) {
      finishWithError("camera unavailable: ${e.message}")
    }
  }

  override fun onPreviewFrame(data: ByteArray, camera: Camera) {
    val size = camera.parameters.previewSize
    val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
    try {
      val result = reader.decode(BinaryBitmap(HybridBinarizer(source)))
      setResult(RESULT_OK, Intent().putExtra("qr", result.text))
      finish()
    } catch (e: NotFoundException) {
      // No QR code in this frame: wait for the next one.
    } catch (e: Exception) {
      // A code that can't be read yet: wait for the next frame.
    }
  }

  private fun finishWithError(message: String) {
    setResult(RESULT_CANCELED, Intent().putExtra("error", message))
    finish()
  }

  override fun onBackPressed() {
    finishWithError("cancelled")
  }

  override fun onDestroy() {
    camera?.apply {
      setPreviewCallback(null)
      stopPreview()
      release()
    }
    camera = null
    super.onDestroy()
  }
}
