package ai.resourcepack.pets3d.pet;

/** The stages of a game of fetch, one ball at a time. */
enum FetchStep { NONE, CHASE, GO, PICKUP, RETURN, DROP }
