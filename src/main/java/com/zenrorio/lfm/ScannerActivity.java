package com.zenrorio.lfm;

import com.journeyapps.barcodescanner.CaptureActivity;

// Pure subclass of the ZXing library's stock CaptureActivity.
public class ScannerActivity extends CaptureActivity {

}
