package com.mc.common.video;

/**
 * Gives the generator of a type of movie
 */
public class MovieGeneratorFactory {

	/**
	 * @return the generator of that type of movie
	 * @throws IllegalArgumentException for a type that can't be generated here (only AVI can)
	 */
	public static MovieGenerator getMovieGenerator(MovieSpecification.MovieType movieType) {
		if (movieType != MovieSpecification.MovieType.AVI)
			throw new IllegalArgumentException(movieType + " movies can't be generated; use AVI");
		return new MovieGenerator();
	}
}
