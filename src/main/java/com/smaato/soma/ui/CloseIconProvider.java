/*
 * Supplies the close button's icon in two ways: a bitmap fetched over the network on an AsyncTask
 * and then scaled, and a drawable decoded from an image embedded in the class as Base64 text.
 * Callers reach both through one lazily created shared instance. The network path blocks its
 * caller until the background fetch ends, and its null result tells the caller to use the embedded
 * drawable instead. loadDrawable, decodeDrawable and downloadBitmap let runtime exceptions through
 * unchanged and wrap checked ones in an exception type specific to that step.
 */
package com.smaato.soma.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Base64;

import com.smaato.soma.debug.Tracer;
import com.smaato.soma.exception.BitmapDecodeException;
import com.smaato.soma.exception.BitmapDownloadException;
import com.smaato.soma.exception.ResourceException;
import com.smaato.soma.TaskWrapper;

import java.io.InputStream;
import java.net.URL;

public class CloseIconProvider {
    /**
     * This field is set only by getInstance, and the constructor is private, so this class creates
     * no other instance.
     */
    private static CloseIconProvider instance = null;

    private CloseIconProvider(){  }

    /**
     * The first call creates the instance, and every later call returns that same stored object.
     */
    public static CloseIconProvider getInstance() {
        if( instance == null ) {
            instance = new CloseIconProvider();
        }
        return instance;
    }

    /**
     * A checked exception that escapes decodeDrawable is wrapped again as ResourceException, so
     * callers see one checked type here, while runtime exceptions pass through as they are.
     */
    protected BitmapDrawable loadDrawable( Resources resources, Context context ) throws ResourceException {
        try {
            Tracer.enter( new Object(){} );
            return decodeDrawable(resources);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Turns the embedded Base64 text into raw image bytes and passes the whole array, from offset
     * 0 to its length, to BitmapFactory. The resulting bitmap is wrapped in a drawable that takes
     * its density from the given resources.
     */
    private BitmapDrawable decodeDrawable(Resources resources) throws BitmapDecodeException{
        try {
            Tracer.enter( new Object(){} );
            // A malformed string makes decode throw IllegalArgumentException, which passes
            // through unwrapped as a RuntimeException.
            byte[] decodedByte = Base64.decode( imageBase64, Base64.DEFAULT );
            return new BitmapDrawable( resources, BitmapFactory.decodeByteArray( decodedByte, 0, decodedByte.length) );
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BitmapDecodeException(e);
        }
    }

    /**
     * Blocks the calling thread until the background download finishes, because get() waits on the
     * AsyncTask result, so it is called off the main thread. Null when the fetch yields no image.
     */
    protected Bitmap downloadBitmap() throws BitmapDownloadException {
        try {
            Tracer.enter( new Object(){} );
            // execute() starts the task with the address as its single parameter, and get() waits
            // for the value returned by doInBackground. An interruption, or a failure thrown out
            // of the task, arrives here as a checked exception and is wrapped below.
            Bitmap cross = new ImageDownloadTask().execute("http://sdk-assets.example/x.png").get();
            // Always scaled to 40x40 pixels, whatever the source size. A failed or undecodable
            // fetch gives null, and the caller falls back to the embedded image.
            return cross == null ? null : Bitmap.createScaledBitmap(cross, 40, 40, true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BitmapDownloadException(e);
        }
    }

    /**
     * The background step does all of this task's work. The task has no progress or post-execute
     * step, so its result reaches the caller only through get().
     */
    class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return fetchBitmap(params);
        }

        /**
         * Only the first address is read. Opening the connection, reading the stream and decoding
         * all run inside a TaskWrapper, and the result of its execute() is cast back to Bitmap.
         */
        protected Bitmap fetchBitmap(final String... urls ) {
            return (Bitmap) new TaskWrapper(){
                @Override
                public Object call() throws Exception {
                    return fetch();
                }

                public Bitmap fetch() throws Exception {
                    // A response that is not a decodable image gives null.
                    InputStream in = new URL( urls[0] ).openConnection().getInputStream();
                    // The finally block closes the stream whether decoding returns a bitmap,
                    // returns null or throws.
                    try {
                        return BitmapFactory.decodeStream( in );
                    } finally {
                        in.close();
                    }
                }
            }.execute();
        }
    }

    /**
     * This is the embedded fallback image, and it is decoded again on every loadDrawable call
     * because nothing caches the result. decodeDrawable needs it to be valid Base64 text of an
     * image format that BitmapFactory can read.
     */
    private static String imageBase64 = "iVBORw0KGgoAAAANSUhEUgAAAC0AAAAtCAYAAAA6GuKaAAAABHNCSVQICAgIfAhkiAAAEIdJREFUWIWtmdlvHMe1h08tvcx0z75xlShSpBZLijmUKFi0Fduw4RhBcoULyPYFnASwAb87f0fyGCQvCRL4IU9+CowoMSzbkQPLoURro7mI65DikDPkrN0zPd1dVfdB3aMmJTn2zT3AQc0QnOqvTp/61akqBN/P0MH2xRdfRM1mEwEAWJaFOp0Oevvtt4mmaQgA4OrVq26hUBCqqgoAgEgkIj777DMBAMLr42D7b41+D9ig46GhIfzCCy+QUChE+/r6SLPZxLZtI8dxEKVUoZQSxpiglJqJRIIdOnQIstmsYIzxwcFBdu3aNba2tsYBgHvAQf+PoREA4EBLnnnmGXLy5Em5t7dXPXnyZCiRSGiKoqiccwkhJBFCwpRSKoQQhw8frgkhOoQQlxDiNJvN9t27d1tDQ0Mt0zTdcrnseuA+vN/+n6F9UAwAJJfLkdHRUfnUqVPhY8eORYeHh5PDw8MDmUzmqK7rI5TSQxjjPgDAQgiEEBIAwDjnFdd1H3Q6nUK1Wl2KRCJzjuM8sG3bcF23U61WXQBgnkMA/qlQT/t7N7IAQIaHh6VTp06pZ86cib766qtHjhw5clrTtGOKovRIkpQhhGQxxkkAiLXbbXBdFwAANE0DjHFLCFFljFUcxynZtl2o1Wp37t+/f++9996blWXZLZfLTrVadQLwwbTZZ+Q7ANOhoSH59OnT2rlz5xKTk5NHRkdHJ7PZ7I80TXsFIXTasqwB0zTj9Xpd2dvbg62tLbGzs8PL5bLodDqo3W5LlmVFOOc5SZKGw+HwcVVVY6qq2pTSUjKZRKFQCCqVCrcs6+nv/Vsi3U0HAJAGBgbkiYkJbWpqKnXu3Lmj+Xz+cigUOkUIGeCch1dWVtD09DS/c+cOv3//Pl9bWxOMMcH5w7dLKUXpdBqOHDmCn332WTIxMYHHx8eBUmoyxtZN07y1uLj4yfT09PxvfvObwtbWllWv1x0AcD338/2pkd4H3N/fr+TzeX1qair32muvTR4/fvy/dF2fbDabfSsrK6G//vWv/MqVK+yTTz7hN27cYN988w1fWVkROzs7UCqVoFQqwfb2tiiVSqJYLIrNzU2xubnJy+Uy0jRNURRF1zQtG4/He/r6+qimaRXXdZ3t7W1u2/bB1BBPgg6mhBSLxeTh4eHws88+m7xw4cKx48ePvxKPx/+70+nEV1dXyeeff85///vfux9//DGbnZ0V5XIZWq3WE1+nbdtQr9dhfX1dLC0t8bW1NZFOp1E4HJaj0Whc1/WjsixTRVFKpmnWa7WabZom63Q6T9RwHzqoEhQApMOHD2v5fD558eLFkYsXL/5PNBqdtG07MT09zT/88EP2hz/8wVlfXxetVguE+M7rAriuC7VaTdy+fZtvbGwIjDH09vbiaDSaTKfTwwihTdu2jXv37rVbrdYTJ6MPHQSWs9ls6PTp0/HLly+PTUxMTGUymYumafYuLi6SP//5z+6nn37KFhYWhG3b3wsYAEAIAbZtQ7VahVqtJhqNhkgmk0jTNCWRSGihUKit67rxwQcfbLmuG9TubsQpPJqMGABIJBKR+vr6QkNDQ/HDhw+P9fT0PEcI6SmVSuqXX37JPvroI7a2tiZ8WIwxUPpQ7jnnXakLGkIIMMagKAowxsAfbKFQEM1mk+VyOaQoCu3t7VVTqdS5oaGhnVOnTt1dXl5m1WqVwaMJifxII68lACAfOXIkNDY2FhsfHz/0gx/84LlMJvOy67qhq1evst/+9rduoVAQtm13gRKJBAwODqJcLocxxtBsNh+DVhQF0uk0mpiYILquo0ql0lUX13VhY2NDJBIJyOfzRFXVCELIOXToUM113ery8nLHcRwGgWWeBFJDAgB5eHhYP3bsWObFF188dejQoXFZlk/Mzc3Bxx9/zK9cucL8HMYYQyKRgB/+8Ifk5z//uXThwgXS19eHOOdQq9WEbduAMYZIJALnz58nb731Fn3llVfowMAAwhhDuVwWlmUB5xxM04RIJALpdJr09fXJiqLYlNLm3Nzc6s2bNw3XdfctNv4y7k9ECWOsJpPJaH9//5FwOJyxLAu+/vprPj8/zw3D6EaPEAKxWAydP3+evPvuuxIAwO3bt5mmaahWqznr6+sCYwwjIyP4tddeI++++64Uj8dhbm4Oua4Ld+/e5bVaTfhptby8LD777DM+Pj5OcrlcIp1OH1VVNWJZluylMfHSBAWhSSgUkjjnshBCSyQS/bIsJ2u1mpiZmeFLS0v7Zpw3oYTnIEkSjI2N4TfffBMBAFy/fp2VSiXx/vvvS+fPnyfxeBwopeC6LliW1U0P34rFopiZmeGGYcDAwEBK1/Xjuq4nZFlWbdtuA4DtgTN/ImIAILIsSwihECEkKknSIEIoaZqmWFxc5MVicd9TGGPQaDTg66+/5h999JH7wgsvkGQyiQ4fPgw//vGPyYkTJ1CtVoPnn3+e9PT0ICEErK6uihs3brB//OMfzDCMfUEwDAO2t7f5zs4OGxgYoLIsR3p6enomJyc3vvjiC8MDxgCAfWgEAIRSKkuSpMqyHKGUZjjnEcMw2Pb2Nq/VavsiI4SAZrMJ09PTXJIkJ5fLoZMnT+J4PI7y+Tw5c+YMdhwHVFUFzjlUq1Vx48YNdvXqVfbFF1/wg5FmjIFhGGJnZ4c1m02UTCZpPB7Pjo2NJaanp7c6nY4P3U0PHA6HSSwWk+LxeFiWZV0IQTqdjqjX68AYg6fZzs6OuHbtGqeU2pcuXaKXLl2SCCFAKQVCCGCMYWtrS3z55Zfsd7/7nXPnzp3HgIPg1WoVms0mpNNprGlaLJVKRYQQFB7V9N0PKBQKYYwxRQjJnHMFAJCnqY/lX9Acx4G9vT1x7949sb6+LvyaASGEMMYIAFC1WhX3798XS0tLYnd396l9CSHAcRxf6xFCSAEA2bZtX5IxAGDs/6DVamEhBHYcBzuOQ4QQyPvlUx8C8HBxkWUZFEUBjDG4rgtCiH3OOQfGGGiaBqqqfmt/CKHuM13Xxa7r+pLc3e511aPdbkO9Xodyucyr1aothOCKokA0Gu2ueE8yXdfh2LFj+Je//KU0OTlJdF0HQghwzrt6Pjo6it944w0khIC///3v7j//+c8nvjqMMUSjUREOhwXnXDQajc7e3p4rSRJ2HKcbvX00rVZLVKtVt16vd1zXbeu67kSjURqJRJCiKKLT6ex7iCRJkM/nyZtvvkmfe+450tvbizjnUCgUxObmJqtUKjA1NUUSiURXVSilYBiGu7i4yNvt9mP9ZTIZFIvFkBCCl0ql5tramhWM8hOhDcNwDcPo2LbdQAhZmqZFstksikajUC6X90VF0zR09uxZ/MYbb9BYLAZCiK5KfPXVV3xzc5On0+l9qtJqtWBtbY0Xi0XRbre7skcpBV3XUTqdxuFwWNi2bReLxebKykrbcRyAQLXnQ3fXdUopd13X3tvb24lEImlZlqNnzpzBW1tbolwud18rIQRyuRzKZrMoFosBIQQ2Nze7KjE/Py+8/7MvXbpEf/rTn0qSJEEqlUKjo6NYVdV9kpTJZPzBESFEo1qtbhaLxXq5XO7AgR16MNIcHu6cmWEYnYWFhVIkEhnM5XJw8eJFvLW1xWdmZrpVnK+9s7Oz/MqVKwxjDPPz8/zzzz9nt27d4pVKBSil4Gmy22g0YHBwEK2uroqbN28y0zT3LS5DQ0Pw0ksvQTweR5ZltTY3N0vlcrnd6XT8ze6jwAa+cABgjDFnb2/PmpmZKQ8MDNQGBgacfD6PZ2dncSqVYnt7e+C6LjDGoFQqievXrzPHcYAQAgsLC/zGjRs8WMEVCgXRarXYysqKOHPmDC4Wi+Jf//oXq9frAPBQLVRVhbGxMXj++edB13VWKpWMubm5crVabcP+fSIHAP5YlWfbttJut5Xd3V3p6NGj4eHh4Wg4HNZd16W2bUOhUOCmaXYjZJomFAoFvrS0xIvF4mOTFQD8ol8sLy/ztbU10Wg0um8sFArB5OQkfv3116WXXnqJCCGM2dnZhV/96lc3FxYWtjqdTh0ADABoA4ADACxYT1MAkDjnEudctixLSaVSSiwWC/f19WV1XVej0Sja2dkRpml262bXdaHdbkOr1YJgnR00zjnYtg2tVgv8chQAIBKJwOjoKP7Zz35GpqamaC6XY6urq+vXr19f+OCDD+ZN09wDgKYHbR2E7p5xAABFCCkYY4UxJnHO5dOnT/dls9lwT08PrdfrwjRNKJVKwnGc773d8lMiFArB0NAQmpqaIr/4xS+kkZERYZqmee3atdlr164t3bx5cxMAah6wCQAdL1XcIHT3NIlzTl3XVRzHoZZlYV3XWSQSkXp7e1MjIyM4k8lgxhg8ePDgMa39LhYKheDs2bP48uXL9J133pH6+/txq9Wqzs3NLf/xj3+8/emnn64bhlEOQLfgYWnqBiP9GLgQgtq2TS3LIqZpgiRJEIvFSC6X05LJJM1ms6inp0ckk0kkhIBOp9Ndwp9klFLo6+tD+Xwevf766/gnP/kJnZqaokePHhXNZrNy+/bttQ8//HD26tWrKw8ePCgBQAUAGh5wNzXAm4jwFHDKGMOtVotsbGwgy7KYJEm8v78/kUqlpJGREXT8+HGUSqWQ4ziIMSYURUGqqkIoFIJwOAzhcBii0SjEYjHo6elB4+Pj+NVXX8VvvfUWunDhAs7lctw0zdY333yz/re//W3x17/+9Xy9Xi95EfYnYMtLjS50cHHhXvhteDhTDQ9ctixLmpmZwfV6He/s7KALFy705PP5bDqdTr/88stSPp+HRqPBK5UKLxaLfGNjAyzL8qMLmUwGZTIZlEgkSCwWQ5FIhDHGmisrK9Wvvvpq+y9/+cv9W7dubQDAngfcgEeK0U0LCKyI+3TaG1HHGyEBAOo4Dtnd3QXLssB1Xb6+vt6YnZ1tTExMtAYGBrRUKqX29/dHbNumzWaT+1qOMYZ4PA66rqNwOCwcxzGazWZnfn6+fevWre2FhYXyvXv3tq9fv75RqVTKB6CDaeEGGEXwOmLfgQ0AhD2PAkACAOKEkBQhJM05T8RisdTbb7/de/bs2diJEyfiuVyuV1EUlRCCCCHYLy+9w0juOI5TLpdLhUKhPjMzU//Tn/60ubq6uss53/NgqwHopucHI70POghOwFtoAEANgEcBIO4NICbLcmJwcDCh63pEVdVILBaLZjIZrbe3V+vv7w+rqkpc1+VbW1vW3t5eq1QqGbu7u3XDMIxGo9Hc2tqqWJZV82D9HPaBWx5wJwDcTY+DFf6+U1PPfXDNA494HqOURjnnGudcUxQlHI/HQ56eK5IkYdd1xe7ubqdSqViVSqVlGIbJOW95+drwABuBHPaBO3Bg8kHguPfbzqep5z54EF7zwPVAGqkAIGOMJXio9QgABMaYA4DDObfhYY624eFi4S8aTa9tw36l8HP5sfPpJ0E/dhMAj9JF8eBCnvuwvkvw6GDFt6Aq+RH0AdueW0+Irg/82Knpd7lz8aMezHV/AErguxwYJA705auS6wEF4f3PwcgevO16bLX69l3rfvB99ckBl+DRIWZwExqUUz/ivjsHvvuDCwI/Ferf2UFZPNgG/eCNrm9B+OAgDt4dfqcL0O8C/bQB+C2C/f08qc+Ddyf/0TXz94X+/+rj+9ezAftfEZP5rXxMmFMAAAAASUVORK5CYII=";

}
