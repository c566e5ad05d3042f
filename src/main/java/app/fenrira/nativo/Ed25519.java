package app.fenrira.nativo;

import java.math.BigInteger;
import java.security.MessageDigest;

// Confere a assinatura Ed25519 em Java puro. Versão enxuta da conta da RFC 8032, só para bater
// uma assinatura.
final class Ed25519 {

    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final BigInteger DOIS = BigInteger.valueOf(2);
    /**
     * This value squared is -1 mod P; it fixes the candidate root when its square comes out as
     * -x2.
     */
    private static final BigInteger SQRT_M1 = DOIS.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    private static final BigInteger[] B;   // ponto base, em coordenadas estendidas [X,Y,Z,T]
    static {
        // The base point's Y is 4/5 mod P, with an even X.
        BigInteger by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        BigInteger bx = recuperaX(by, 0);
        BigInteger bt = bx.multiply(by).mod(P);
        B = new BigInteger[] { bx, by, BigInteger.ONE, bt };
    }

    private Ed25519() {}

    // Acha o X que bate com o Y pela equação da curva. "sinal" escolhe a paridade do X.
    private static BigInteger recuperaX(BigInteger y, int sinal) {
        // A Y at or above P is rejected, so each point has only one valid encoding.
        if (y.compareTo(P) >= 0) return null;
        BigInteger y2 = y.multiply(y);
        BigInteger u = y2.subtract(BigInteger.ONE);
        BigInteger v = D.multiply(y2).add(BigInteger.ONE);
        BigInteger x2 = u.multiply(v.modInverse(P)).mod(P);
        // X = 0 with the sign bit set is not a valid encoding.
        if (x2.signum() == 0) return sinal == 0 ? BigInteger.ZERO : null;
        // Because P ≡ 5 (mod 8), raising to (P+3)/8 gives a square root candidate, up to a factor
        // of SQRT_M1.
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P);
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null;
        // A root of 0 never gets here, so P - x stays within 1..P-1.
        if ((x.testBit(0) ? 1 : 0) != sinal) x = P.subtract(x);
        return x;
    }

    // Soma de pontos em coordenadas estendidas (fórmulas add-2008-hwcd-3, a=-1).
    private static BigInteger[] soma(BigInteger[] p, BigInteger[] q) {
        BigInteger A = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
        BigInteger B = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
        // The value 2·d is used because the formulas for a=-1 call for k = 2d.
        BigInteger C = DOIS.multiply(p[3]).multiply(q[3]).multiply(D).mod(P);
        BigInteger Dd = DOIS.multiply(p[2]).multiply(q[2]).mod(P);
        BigInteger E = B.subtract(A), F = Dd.subtract(C), G = Dd.add(C), H = B.add(A);
        return new BigInteger[] { E.multiply(F).mod(P), G.multiply(H).mod(P),
                F.multiply(G).mod(P), E.multiply(H).mod(P) };
    }

    /**
     * Left-to-right double-and-add, not constant time, which is fine here because only public
     * values are multiplied.
     */
    private static BigInteger[] mult(BigInteger k, BigInteger[] pt) {
        // In extended coordinates the neutral point is (0, 1, 1, 0).
        BigInteger[] r = { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO }; // neutro
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = soma(r, r);
            if (k.testBit(i)) r = soma(r, pt);
        }
        return r;
    }

    // Os dois pontos são o mesmo? (X1/Z1 == X2/Z2 e Y1/Z1 == Y2/Z2) -> cruzado sem divisão
    private static boolean igual(BigInteger[] p, BigInteger[] q) {
        return p[0].multiply(q[2]).subtract(q[0].multiply(p[2])).mod(P).signum() == 0
                && p[1].multiply(q[2]).subtract(q[1].multiply(p[2])).mod(P).signum() == 0;
    }

    // Inteiro little-endian de "comp" bytes (o formato do Ed25519).
    private static BigInteger le(byte[] a, int off, int comp) {
        // Leaving the extra top byte at zero keeps BigInteger from reading the high bit as a
        // negative sign.
        byte[] be = new byte[comp + 1];            // +1 byte zero no topo, para ficar positivo
        for (int i = 0; i < comp; i++) be[comp - i] = a[off + i];
        return new BigInteger(be);
    }

    // Decodifica um ponto (32 bytes little-endian, bit alto = sinal do X). null se inválido.
    private static BigInteger[] decodifica(byte[] enc, int off) {
        BigInteger y = le(enc, off, 32);
        int sinal = y.testBit(255) ? 1 : 0;
        y = y.clearBit(255);
        BigInteger x = recuperaX(y, sinal);
        if (x == null) return null;
        return new BigInteger[] { x, y, BigInteger.ONE, x.multiply(y).mod(P) };
    }

    // Confere a assinatura de "msg" feita com a chave que gerou "pub". true só se bater mesmo.
    static boolean verifica(byte[] pub, byte[] msg, byte[] sig) {
        try {
            if (pub == null || sig == null || pub.length != 32 || sig.length != 64) return false;
            BigInteger[] a = decodifica(pub, 0);
            // Only the first 32 bytes of the signature are R; the last 32 bytes are S.
            BigInteger[] r = decodifica(sig, 0);
            if (a == null || r == null) return false;
            BigInteger s = le(sig, 32, 32);
            if (s.compareTo(L) >= 0) return false;          // assinatura "maleável", recusa

            MessageDigest sha = MessageDigest.getInstance("SHA-512");
            sha.update(sig, 0, 32);                         // R
            sha.update(pub);                                // A
            sha.update(msg);
            // The order R, A, msg is fixed by Ed25519; changing it makes every valid signature
            // fail.
            BigInteger k = le(sha.digest(), 0, 64).mod(L);

            // The check uses the cofactorless equation, with no multiplication by 8.
            return igual(mult(s, B), soma(r, mult(k, a)));  // [s]B == R + [k]A ?
        } catch (Exception e) {
            return false;
        }
    }
}
