package game;

final class AClosure2 {
}
