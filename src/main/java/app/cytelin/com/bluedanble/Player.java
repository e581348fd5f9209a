/*
 * Reads a target and a start position, then forever prints one compass move per turn, stepping the
 * tracked position one cell toward the target on each axis.
 */
package app.cytelin.com.bluedanble;

import java.util.Scanner;

class Player {

    public static void main(String args[]) {
        Scanner in = new Scanner(System.in);
        // target position, then current position
        int X = in.nextInt();
        int Y = in.nextInt();
        int currentX = in.nextInt();
        int currentY = in.nextInt();

        // game loop
        while (true) {
            String verticalEnergyDirection = "";
            String horizontalEnergyDirection = "";

            if (currentX > X) {
                horizontalEnergyDirection = "W";
                currentX--;
            } else if (currentX < X) {
                horizontalEnergyDirection = "E";
                currentX++;
            }

            // y grows southward, so a smaller currentY means the target lies to the south. Once
            // both axes match, each turn prints an empty line.
            if (currentY < Y) {
                verticalEnergyDirection = "S";
                currentY++;
            } else if (currentY > Y) {
                verticalEnergyDirection = "N";
                currentY--;
            }

            System.out.println(verticalEnergyDirection + horizontalEnergyDirection);// one of: N NE E SE S SW W or NW
        }
    }
}
