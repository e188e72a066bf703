package biz.brarorex.hp;

/**
 * Told each card number read from the USB card reader.
 */
interface CardNoListener {

  void updateCardNo(String cardNo) throws InterruptedException;
}
