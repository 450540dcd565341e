/*
 * A 48-bit block cipher that works on bit arrays. In each of 48 rounds, encrypt XORs the state
 * with the key, permutes the bits, XORs a six-bit round counter into the low bits, and replaces
 * the 16 three-bit groups through S-boxes. decrypt applies the inverse steps in reverse order,
 * using rev_sbox and the backward counter update. Longs are split into little-endian bit arrays by
 * num2bits and rebuilt by bits2num. The _sNumber argument supplies 32 bits, two per group,
 * choosing which of four S-boxes each group uses.
 */
package com.ixlatix.locksdk.Utils;

import java.util.LinkedList;

public class PrintCipher {
    /**
     * Four 3-bit S-boxes; two bits of _sNumber pick the row and a 3-bit group picks the column,
     * giving a value 0–7.
     */
    static byte[][] _sbox = {{0, 1, 3, 6, 7, 4, 5, 2},
                            {0, 1, 7, 4, 3, 6, 5, 2},
                            {0, 3, 1, 6, 7, 5, 4, 2},
                            {0, 7, 3, 5, 1, 4, 6, 2}};
    /**
     * Row-wise inverses of _sbox: _sbox[0][3] is 6 and rev_sbox[0][6] is 3.
     */
    static byte[][] rev_sbox ={{0, 1, 7, 2, 5, 6, 3, 4},
                            {0, 1, 7, 4, 3, 6, 5, 2},
                            {0, 2, 7, 1, 6, 5, 3, 4},
                            {0, 4, 7, 2, 5, 3, 6, 1}};

    /**
     * Prints one decrypt and one encrypt of fixed inputs.
     */
    public static void main(String[] args) {


        System.out.println("中文");
        long longHex = Long.parseLong("4C847555C35B", 16);
        System.out.println(longHex);
        long msg = Long.parseLong("000000000000",16);
        long secret = 281474976710655L;
        long sNumber = 0xFFFFFFFFL;
        long result = decrypt(msg,secret,sNumber);
        System.out.println(result);

        long msg2 = Long.parseLong("137904240391284");


        long result2 = encrypt(msg2,secret,sNumber);
        System.out.println(result2);

    }

    /**
     * The new head is last XOR secondLast XOR 1, and the last bit drops off; from all zeros one
     * step gives 1,0,0,0,0,0. The list is changed in place and returned, and must hold at least
     * two elements.
     */
    public static LinkedList<Integer> _update_round_counter(LinkedList<Integer> state){
        int last = state.get(state.size()-1);
        int secondLast = state.get(state.size()-2);
        //异或运算
        int newFirst = (last ^ 1) ^ secondLast;
        //State的最后一位删除
        state.removeLast();
        //新的一位添加到first的位置
        state.addFirst(newFirst);
        return state;
    }

    /**
     * Undoes _update_round_counter by rebuilding the dropped last bit from the head and the
     * current last bit: 1,0,0,0,0,0 returns to all zeros.
     */
    public static LinkedList<Integer> _update_rev_round_counter(LinkedList<Integer> state){
        int first = state.get(0);
        int last = state.get(state.size()-1);
        //异或运算
        int newLast = (first ^ 1) ^ last;
        //State的第一位删除
        state.removeFirst();
        //新的一位添加到last的位置
        state.addLast(newLast);
        return state;
    }

    /**
     * Only the low 48 bits of msg and key and the low 32 bits of _sNumber are read. The same key
     * bits are XORed in every round.
     */
    public static long encrypt(long msg, long key,long _sNumber){

        LinkedList<Integer> _round_counter = new LinkedList<Integer>();
        _round_counter.add(0,0);
        _round_counter.add(1,0);
        _round_counter.add(2,0);
        _round_counter.add(3,0);
        _round_counter.add(4,0);
        _round_counter.add(5,0);
        byte[] st = num2bits(msg,48);
        byte[] mk = num2bits(key,48);
        byte[] sboxBtyes = num2bits(_sNumber,32);
        byte[] a = new byte[48];
        byte[] z = new byte[3];
        byte[] d = new byte[2];
        for(int I = 0; I < 48; I++) {
            for(int i = 0;i<48;i++) {
                st[i] = (byte)((byte)st[i] ^ mk[i]);
            }
            //位置换：第 i 位移到 (i*3) % 47，最后一位不动
            for(int i = 0;i<47;i++) {
                // For example, bit 16 lands at 1 and bit 32 at 2, since 48 and 96 wrap modulo 47.
                a[(i*3) % 47] = st[i];
                a[47] = st[47];
            }
            _round_counter = _update_round_counter(_round_counter);
            for(int i= 0;i < _round_counter.size();i++){
                a[i]=(byte)( a[i] ^ _round_counter.get(i));
            }

            // Group i takes bits 3i to 3i+2 as the column and _sNumber bits 2i and 2i+1 as the
            // row, low bit first; bits 1,1,0 read column 3.
            for(int i = 0;i < 16;i++){
                for(int q = 0;q<3;q++){
                    z[q] = a[i*3+q];
                }
                //d 选择使用哪一个sbox
                for(int q = 0;q<2;q++){
                    d[q] = sboxBtyes[i*2+q];
                }

                byte[] changeNumber = num2bits(_sbox[(int)bits2num(d)][(int)bits2num(z)],3);
                for(int q = 0;q < 3;q++){
                    st[i*3+q]= changeNumber[q];
                }
            }
        }
        return bits2num(st);

    }

    /**
     * Each round undoes the encrypt steps last to first: inverse S-boxes, counter XOR with the
     * counter stepped backwards, inverse permutation, then key XOR. The counter starts at
     * 1,0,0,1,0,0 rather than at zeros.
     */
    public static long decrypt(long msg, long key,long _sNumber){

        LinkedList<Integer> _round_counter = new LinkedList<Integer>();
        _round_counter.add(0,1);
        _round_counter.add(1,0);
        _round_counter.add(2,0);
        _round_counter.add(3,1);
        _round_counter.add(4,0);
        _round_counter.add(5,0);
        byte[] st = num2bits(msg,48);
        byte[] mk = num2bits(key,48);
        byte[] sboxBtyes = num2bits(_sNumber,32);
        byte[] a = new byte[48];
        byte[] z = new byte[3];
        byte[] d = new byte[2];

        for(int I = 0; I < 48;I++) {
            for (int i = 0; i < 16; i++) {
                for (int q = 0; q < 3; q++) {
                    z[q] = st[i * 3 + q];
                }
                //d 选择使用哪一个sbox
                for (int q = 0; q < 2; q++) {
                    d[q] = sboxBtyes[i * 2 + q];
                }

                byte[] changeNumber = num2bits((rev_sbox[(int) bits2num(d)][(int) bits2num(z)]), 3);

                for (int q = 0; q < 3; q++) {
                    a[i * 3 + q] = changeNumber[q];
                }
            }

            _round_counter = _update_rev_round_counter(_round_counter);

            for (int i = 0; i < _round_counter.size(); i++) {
                a[i] = (byte) (a[i] ^ _round_counter.get(i));
            }

            //逆位置换
            for (int q = 0; q < 48; q++) {


                // st[q] takes a[3q mod 47], matching the encrypt permutation: q=16 reads a[1],
                // q=32 reads a[2] and q=47 reads a[47].
                if (q < 16) {
                    st[q] = a[q * 3];
                } else if (q > 15 && q < 32) {
                    st[q] = a[(q - 16) * 3 + 1];

                } else if (q >= 32) {
                    st[q] = a[(q - 32) * 3 + 2];
                }
            }
            for (int i = 0; i < 48; i++) {
                st[i] = (byte) ((byte) st[i] ^ mk[i]);
            }
        }

        return bits2num(st);

    }

    /**
     * Bit i of x goes to index i, so num2bits(6,3) is 0,1,1; bits above size are dropped.
     */
    public static byte[] num2bits(long x, int size ){
        byte[] bits = new byte[size];

        for(int i =0;i<size;i++){
            bits[i]= (byte)(x & 1);
            x >>=1;
        }
        return bits;
    }


    /**
     * Index i carries weight 2^i, so 0,1,1 gives 6; entries are expected to be 0 or 1.
     */
    public static long bits2num(byte[] zz) {
        long z = 0;
        for (int i = 0; i < zz.length; i++) {
            z += (long) zz[i] << i;
        }
        return z;
    }
}
