/*
 * Stand-in for the Unity engine's native libraries. The build compiles this empty file into
 * libunity.so and libil2cpp.so so that the preloading activity really loads both.
 */
