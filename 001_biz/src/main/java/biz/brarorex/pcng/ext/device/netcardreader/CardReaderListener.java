package biz.brarorex.pcng.ext.device.netcardreader;

/**
 * Listens for and handles card reads. Handed to {@link SocketNetworkCardReaderHelperAsync} as well as
 * {@link WebNetworkCardReaderManager} by the network card reader helpers.
 */
public interface CardReaderListener {

  /**
   * Receives the card number each time the reader reports a card.
   */
  void cardRead(String cardNo);
}
