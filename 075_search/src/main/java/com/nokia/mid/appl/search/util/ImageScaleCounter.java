package com.nokia.mid.appl.search.util;

public class ImageScaleCounter {

	static ImageScaleCounter instance = null;

	ImageScaleCounter() {
	}

	/**
	 * The instance is created lazily on the first call.
	 */
	public static ImageScaleCounter getInstance() {
		if (instance == null) {
			instance = new ImageScaleCounter();
		}

		return instance;
	}

	/**
	 * Returns {width, height}. Both stay unchanged only if each is strictly below its limit.
	 * Otherwise the side that exceeds its limit by more is set to that limit, and the other side
	 * is scaled by the same factor and truncated; where that side would still pass its limit, it
	 * is set to its limit instead and the first side scaled. Example: 200x100 with limits 100x100
	 * has excesses 100 and 0, so the result is 100x50; 300x100 with limits 200x50 gives 150x50.
	 */
	public synchronized int[] scaleImage(int imageX, int imageY, int maxWidth, int maxHeight) {
		int[] newsize = { imageX, imageY };
			
		if (imageX < maxWidth && imageY < maxHeight) {
			return newsize;
		} else if ((imageX - maxWidth) > (imageY - maxHeight)) {

			double newHeight = scaledHeight(imageX, maxWidth, imageY);

			if ((int) newHeight > maxHeight) {
				newsize[0] = (int) scaledWidth(imageY, maxHeight, imageX);
				newsize[1] = maxHeight;
				return newsize;
			}
			newsize[0] = maxWidth;
			newsize[1] = (int) newHeight;
			return newsize;
		} else if ((imageX - maxWidth) <= (imageY - maxHeight)) {

			double newWidth = scaledWidth(imageY, maxHeight, imageX);

			if ((int) newWidth > maxWidth) {
				newsize[0] = maxWidth;
				newsize[1] = (int) scaledHeight(imageX, maxWidth, imageY);
				return newsize;
			}
			newsize[1] = maxHeight;
			newsize[0] = (int) newWidth; 
			return newsize;
		} else if (imageX < imageY) {

			double newWidth = scaledWidth(imageY, maxHeight, imageX);

			if ((int) newWidth > maxWidth) {

				return scaleImage((int) newWidth, maxHeight, maxWidth, maxHeight);
			}
			newsize[0] = (int) newWidth;
			newsize[1] = maxHeight;
			
			return newsize;
		} else if (imageY < imageX) {

			double newHeight = scaledHeight(imageX, maxWidth, imageY);

			if ((int) newHeight > maxHeight) {

				return scaleImage(maxWidth, (int) newHeight, maxWidth, maxHeight);
			}
			newsize[1] = (int) newHeight;
			newsize[0] = maxWidth;
			
			return newsize;
		}

		return newsize;

	}

	/**
	 * Returns imageY * maxWidth / imageX in double arithmetic. For example, (200, 100, 100) gives
	 * 50.0. An imageX of 0 gives infinity or NaN instead of an exception.
	 */
	private static double scaledHeight(int imageX, int maxWidth, int imageY) {

		double difference;
		double newHeight;

		difference = (((double) maxWidth) / ((double) imageX));
		newHeight = (imageY * difference);

		return newHeight;
	}

	private static double scaledWidth(int imageY, int maxHeight, int imageX) {

		double difference;
		double newWidth;

		difference = (((double) maxHeight) / ((double) imageY));
		newWidth = (imageX * difference);

		return newWidth;
	}

}
