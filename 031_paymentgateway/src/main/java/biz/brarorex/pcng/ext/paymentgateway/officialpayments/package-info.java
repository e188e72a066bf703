/**
 * Puts this package's JAXB elements in the post-back XML namespace with qualified names, and
 * treats parameters and return values as non-null unless annotated otherwise.
 */
@XmlSchema(namespace = "http://www.officialpayments.com/PaymentPostBack/", elementFormDefault = XmlNsForm.QUALIFIED)
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package biz.brarorex.pcng.ext.paymentgateway.officialpayments;

import biz.brarorex.pcng.common.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
