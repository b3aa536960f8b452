package com.jt.ticker.newsfeeder.utils;

/**
 * Neural-net colour quantizer that reduces an image to a 256-colour palette.
 */
class ColorQuantizer {
    protected int netSize = 256; // number of colors used

    // four primes near 500 - assume no image has a length so large that it is
    // divisible by all four primes

    protected int prime1 = 499;
    protected int prime2 = 491;
    protected int prime3 = 487;
    protected int prime4 = 503;

    protected int minPictureBytes = (3 * prime4);

    protected int maxNetPos = (netSize - 1);
    protected int netBiasShift = 4; // bias for colour values
    protected int numCycles = 100; // no. of learning cycles

    // defs for freq and bias
    protected int intBiasShift = 16; // bias for fractions
    protected int intBias = (1 << intBiasShift);
    protected int gammaShift = 10; // gamma = 1024
    protected int betaShift = 10;
    protected int beta = (intBias >> betaShift); // beta = 1/1024
    protected int betaGamma = (intBias << (gammaShift - betaShift));

    // defs for decreasing radius factor
    protected int initialRadius = (netSize >> 3); // for 256 cols, radius starts
    protected int radiusBiasShift = 6; // at 32.0 biased by 6 bits
    protected int radiusBias = (1 << radiusBiasShift);
    protected int initialBiasedRadius = (initialRadius * radiusBias); // and decreases by a
    protected int radiusDec = 30; // factor of 1/30 each cycle

    // defs for decreasing alpha factor
    protected int alphaBiasShift = 10; // alpha starts at 1.0
    protected int initialAlpha = (1 << alphaBiasShift);
    protected int alphaDec; // divisor for decreasing alpha

    // radBias and alphRadBias used for radpower calculation
    protected int radBiasShift = 8;
    protected int radBias = (1 << radBiasShift);
    protected int alphaRadBiasShift = (alphaBiasShift + radBiasShift);
    protected int alphaRadBias = (1 << alphaRadBiasShift);

    protected int[] netIndex = new int[256];
    protected int[] bias = new int[256];
    protected int[] freq = new int[256];
    protected int[] radPower = new int[32]; // powers for radius values

    protected byte[] pixels; // BGR values
    protected int pixelBytes;
    protected int sampleFactor; // sampling factor

    protected int[][] network; // int[netSize][4]

    public ColorQuantizer(byte[] pixels, int pixelBytes, int sampleFactor) {
        this.pixels = pixels;
        this.pixelBytes = pixelBytes;

        this.sampleFactor = sampleFactor;

        network = new int[netSize][];
        for (int i = 0; i < netSize; i++) {
            network[i] = new int[4];
            int[] p = network[i];
            p[0] = p[1] = p[2] = (i << (netBiasShift + 8)) / netSize;
            freq[i] = intBias / netSize; // 1/netSize
            bias[i] = 0;
        }
    }

    // Search for BGR values 0..255 (after net is unbiased) and return colour
    // index
    // --------------------------------------------------------------------------------------------------

    public int searchNearest(int b, int g, int r) {
        int bestd = 1000; // biggest possible dist is 256*3
        int best = -1;
        int i = netIndex[g]; // index on g
        int j = i - 1; // start at netIndex[g] and work outwards

        while ((i < netSize) || (j >= 0)) {
            if (i < netSize) {
                int[] p = network[i];
                int dist = p[1] - g; // inx key
                if (dist >= bestd) {
                    i = netSize; // stop iter
                } else {
                    i++;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    int a = p[0] - b;
                    if (a < 0) {
                        a = -a;
                    }
                    dist += a;
                    if (dist < bestd) {
                        a = p[2] - r;
                        if (a < 0) {
                            a = -a;
                        }
                        dist += a;
                        if (dist < bestd) {
                            bestd = dist;
                            best = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] p = network[j];
                int dist = g - p[1]; // inx key - reverse dif
                if (dist >= bestd) {
                    j = -1; // stop iter
                } else {
                    j--;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    int a = p[0] - b;
                    if (a < 0) {
                        a = -a;
                    }
                    dist += a;
                    if (dist < bestd) {
                        a = p[2] - r;
                        if (a < 0) {
                            a = -a;
                        }
                        dist += a;
                        if (dist < bestd) {
                            bestd = dist;
                            best = p[3];
                        }
                    }
                }
            }
        }
        return best;
    }

    // Move the neighbours of neuron i towards (b,g,r) using the radius powers
    protected void alterNeighbours(int rad, int i, int b, int g, int r) {
        int lo = i - rad;
        if (lo < -1) {
            lo = -1;
        }
        int hi = i + rad;
        if (hi > netSize) {
            hi = netSize;
        }

        int j = i + 1;
        int k = i - 1;
        int m = 1;
        int v;

        while ((j < hi) || (k > lo)) {
            int a = radPower[m++];
            if (j < hi) {
                int[] p = network[j++];
                try {
                    v = p[0] - b;
                    p[0] -= v * a / alphaRadBias;
                    v = p[1] - g;
                    p[1] -= v * a / alphaRadBias;
                    v = p[2] - r;
                    p[2] -= v * a / alphaRadBias;
                } catch (Exception ignored) {
                }
            }
            if (k > lo) {
                int[] p = network[k--];
                try {
                    v = p[0] - b;
                    p[0] -= v * a / alphaRadBias;
                    v = p[1] - g;
                    p[1] -= v * a / alphaRadBias;
                    v = p[2] - r;
                    p[2] -= (a * v) / alphaRadBias;
                } catch (Exception e) {
                }
            }
        }
    }

    // Returns the palette as consecutive colour triples ordered by colour index
    public byte[] getColormap() {
        byte[] map = new byte[3 * netSize];
        int[] index = new int[netSize];
        for (int i = 0; i < netSize; i++) {
            index[network[i][3]] = i;
        }
        int k = 0;
        for (int i = 0; i < netSize; i++) {
            int j = index[i];
            map[k++] = (byte) (network[j][0]);
            map[k++] = (byte) (network[j][1]);
            map[k++] = (byte) (network[j][2]);
        }
        return map;
    }

    protected int getWinner(int b, int g, int r) {
        int bestd = ~(1 << 31);
        int best = -1;
        int bestBiasDist = bestd;
        int bestbiasposition = best;

        for (int i = 0; i < netSize; i++) {
            int[] n = network[i];
            int dist = n[0] - b;
            if (dist < 0) {
                dist = -dist;
            }
            int a = n[1] - g;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            a = n[2] - r;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                best = i;
            }
            int biasDist = dist - ((bias[i]) >> (intBiasShift - netBiasShift));
            if (biasDist < bestBiasDist) {
                bestBiasDist = biasDist;
                bestbiasposition = i;
            }
            int betaFreq = (freq[i] >> betaShift);
            freq[i] -= betaFreq;
            bias[i] += (betaFreq << gammaShift);
        }
        freq[best] += beta;
        bias[best] -= betaGamma;
        return bestbiasposition;
    }

    // Insertion sort of network and building of netIndex[0..255] (to do after
    // unbias)
    // -------------------------------------------------------------------------------

    public void buildIndex() {
        int previouscol = 0;
        int startpos = 0;
        for (int i = 0; i < netSize; i++) {
            int[] p = network[i];
            int smallpos = i;
            int smallval = p[1]; // index on g
            // find smallest in i..netSize-1
            for (int j = i + 1; j < netSize; j++) {
                int[] q = network[j];
                if (q[1] < smallval) { // index on g
                    smallpos = j;
                    smallval = q[1]; // index on g
                }
            }
            int[] q = network[smallpos];
            // swap p (i) and q (smallpos) entries
            if (i != smallpos) {
                int j = q[0];
                q[0] = p[0];
                p[0] = j;
                j = q[1];
                q[1] = p[1];
                p[1] = j;
                j = q[2];
                q[2] = p[2];
                p[2] = j;
                j = q[3];
                q[3] = p[3];
                p[3] = j;
            }
            // smallval entry is now in position i
            if (smallval != previouscol) {
                netIndex[previouscol] = (startpos + i) >> 1;
                for (int j = previouscol + 1; j < smallval; j++) {
                    netIndex[j] = i;
                }
                previouscol = smallval;
                startpos = i;
            }
        }
        netIndex[previouscol] = (startpos + maxNetPos) >> 1;
        for (int j = previouscol + 1; j < 256; j++) {
            netIndex[j] = maxNetPos;
        }
    }

    protected void alterSingle(int alpha, int i, int b, int g, int r) {
        // Move neuron i towards biased (b,g,r) by factor alpha
        int[] n = network[i]; // alter hit neuron
        n[0] -= (alpha * (n[0] - b)) / initialAlpha;
        n[1] -= (alpha * (n[1] - g)) / initialAlpha;
        n[2] -= (alpha * (n[2] - r)) / initialAlpha;
    }

    public void learn() {
        if (pixelBytes < minPictureBytes) {
            sampleFactor = 1;
        }
        alphaDec = 30 + ((sampleFactor - 1) / 3);
        int pix = 0;
        int lim = pixelBytes;
        int samplepixels = pixelBytes / (3 * sampleFactor);
        int delta = samplepixels / numCycles;
        int alpha = initialAlpha;
        int radius = initialBiasedRadius;

        int rad = radius >> radiusBiasShift;
        if (rad <= 1) {
            rad = 0;
        }
        for (int i = 0; i < rad; i++) {
            radPower[i] = alpha * (((rad * rad - i * i) * radBias) / (rad * rad));
        }

        // step through the pixels with a prime stride
        int step;
        if (pixelBytes < minPictureBytes) {
            step = 3;
        } else if ((pixelBytes % prime1) != 0) {
            step = 3 * prime1;
        } else if ((pixelBytes % prime2) != 0) {
            step = 3 * prime2;
        } else if ((pixelBytes % prime3) != 0) {
            step = 3 * prime3;
        } else {
            step = 3 * prime4;
        }

        int i = 0;
        int b;
        int g;
        int r;
        int j;

        while (i < samplepixels) {
            b = (pixels[pix + 0] & 0xff) << netBiasShift;
            g = (pixels[pix + 1] & 0xff) << netBiasShift;
            r = (pixels[pix + 2] & 0xff) << netBiasShift;

            j = getWinner(b, g, r);
            alterSingle(alpha, j, b, g, r);
            if (rad != 0) {
                // alter neighbours
                alterNeighbours(rad, j, b, g, r);
            }

            pix += step;
            if (pix >= lim) {
                pix -= pixelBytes;
            }

            i++;
            if (delta == 0) {
                delta = 1;
            }
            if (i % delta == 0) {
                alpha -= alpha / alphaDec;
                radius -= radius / radiusDec;
                rad = radius >> radiusBiasShift;
                if (rad <= 1) {
                    rad = 0;
                }
                for (j = 0; j < rad; j++) {
                    radPower[j] = alpha * (((rad * rad - j * j) * radBias) / (rad * rad));
                }
            }
        }
    }

    public byte[] quantize() {
        learn();
        unbiasNetwork();
        buildIndex();

        return getColormap();
    }

    // Unbias network to give byte values 0..255 and record position i to prepare
    // for sort
    // -----------------------------------------------------------------------------------

    public void unbiasNetwork() {
        for (int i = 0; i < netSize; i++) {
            network[i][0] >>= netBiasShift;
            network[i][1] >>= netBiasShift;
            network[i][2] >>= netBiasShift;
            network[i][3] = i; // record colour no
        }
    }
}
