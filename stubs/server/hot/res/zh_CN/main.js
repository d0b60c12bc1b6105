// The game's script, delivered by the hot update.
console.log("game started");
