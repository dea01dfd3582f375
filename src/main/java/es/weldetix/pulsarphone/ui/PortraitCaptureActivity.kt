package es.weldetix.pulsarphone.ui

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * Actividad de captura de códigos basada en [CaptureActivity].
 */
class PortraitCaptureActivity : CaptureActivity()
