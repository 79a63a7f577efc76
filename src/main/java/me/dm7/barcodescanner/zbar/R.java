package me.dm7.barcodescanner.zbar;

public final class R {
    public static final class attr {
        public static final int borderAlpha = 2130772168;
        public static final int borderColor = 2130772161;
        public static final int borderLength = 2130772164;
        public static final int borderWidth = 2130772163;
        public static final int cornerRadius = 2130772166;
        public static final int finderOffset = 2130772169;
        public static final int laserColor = 2130772160;
        public static final int laserEnabled = 2130772159;
        public static final int maskColor = 2130772162;
        public static final int roundedCorner = 2130772165;
        public static final int shouldScaleToFill = 2130772158;
        public static final int squaredFinder = 2130772167;
    }

    public static final class color {
        public static final int viewfinder_border = 2131558502;
        public static final int viewfinder_laser = 2131558503;
        public static final int viewfinder_mask = 2131558504;
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361792;
        public static final int viewfinder_border_width = 2131361793;
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = { 2130772158, 2130772159, 2130772160, 2130772161, 2130772162, 2130772163, 2130772164, 2130772165, 2130772166, 2130772167, 2130772168, 2130772169 };
        public static final int BarcodeScannerView_borderAlpha = 10;
        public static final int BarcodeScannerView_borderColor = 3;
        public static final int BarcodeScannerView_borderLength = 6;
        public static final int BarcodeScannerView_borderWidth = 5;
        public static final int BarcodeScannerView_cornerRadius = 8;
        public static final int BarcodeScannerView_finderOffset = 11;
        public static final int BarcodeScannerView_laserColor = 2;
        public static final int BarcodeScannerView_laserEnabled = 1;
        public static final int BarcodeScannerView_maskColor = 4;
        public static final int BarcodeScannerView_roundedCorner = 7;
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
        public static final int BarcodeScannerView_squaredFinder = 9;
    }
}
