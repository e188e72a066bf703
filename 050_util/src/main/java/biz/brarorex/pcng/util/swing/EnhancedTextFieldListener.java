package biz.brarorex.pcng.util.swing;

/**
 * Empty helper class belonging to EnhancedTextField.
 */
class EnhancedTextFieldListener
{

}
