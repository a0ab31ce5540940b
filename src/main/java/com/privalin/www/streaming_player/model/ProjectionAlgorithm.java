/*
 * Rescales interleaved u, v texture coordinates in place, so that a centred window of the texture
 * spans 0 to 1.
 */
package com.privalin.www.streaming_player.model;

public class ProjectionAlgorithm {
    public static class EquirectangularProjection {
        public static void getCoords(float[] texCoords,double[] params) {
            double zoom = params[0];
            double f = params[1];
            double panning = params[2];

            // With zoom 2, u becomes (u - 0.25) * 2, so 0.25 maps to 0 and 0.75 maps to 1.
            for (int i = 0; i < texCoords.length; i+=2) {
                        texCoords[i] -=((0.5-(1.0/zoom)/2.0));
                        texCoords[i] *= zoom;
                        texCoords[i+1] -= ((1.0-(1.0/f))/2.0);
                        texCoords[i+1] += panning;
                        texCoords[i+1] *= f;
            }
        }
    }
}
