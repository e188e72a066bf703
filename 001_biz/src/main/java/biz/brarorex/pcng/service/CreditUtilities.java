/*
 * Declares locale-aware formatting of balances and costs, including CSV variants, along with
 * parsing, subtraction, comparison and equality checks on credit amounts. It also turns printed
 * page counts into environmental figures such as CO2, trees consumed and equivalent bulb, energy,
 * supermarket and Times Square hours. Printer discounts and erased savings are formatted too. Each
 * formatting method takes the locale per call rather than holding one.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;

import com.papercut.server.lang.CurrencyFormatSymbols;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

public interface CreditUtilities {

    String formatBalance(double balance, @Nullable Locale locale);

    String formatBalanceCSV(double balance, @Nullable Locale locale);

    String formatCost(double cost, @Nullable Locale locale);

    String formatCostCSV(double cost, @Nullable Locale locale);

    /**
     * Unlike formatCost, this method does not mark the locale as nullable.
     */
    String formatCostSetting(double cost, Locale locale);

    double subtractCosts(double cost1, double cost2);

    double parseCredit(String credit, Locale locale);

    NumberFormat getBalanceNumberFormat(Locale locale);

    int compareCredit(double credit1, double credit2);

    boolean creditsEqual(double credit1, double credit2);

    /**
     * Unlike creditsEqual, this takes a Locale, so the result can depend on how the two amounts
     * display in that locale.
     */
    boolean creditsEqualForDisplay(double credit1, double credit2, Locale locale);

    int compareBalance(double balance1, double balance2);

    String formatC02Produced(int pages, Date startDate, Locale locale);

    String formatCO2ProducedShort(int pages, Locale locale);

    String formatCO2ProducedMedium(int pages, Locale locale);

    String formatTreesConsumed(int pages, Date startDate, Locale locale);

    String formatTreesConsumedShort(int pages, Locale locale);

    /**
     * The start date is nullable here, unlike formatC02Produced and formatTreesConsumed.
     */
    String formatEquivalentBulbHours(int pages, @Nullable Date startDate, Locale locale);

    String formatEquivalentBulbHoursShort(int pages, Locale locale);

    String formatEquivalentBulbHoursMedium(int pages, Locale locale);

    String formatEquivalentEnergyHours(int pages, Locale locale);

    String formatEquivalentSupermarketHours(int pages, Locale locale);

    String formatEquivalentSupermarketHoursLong(int pages, Locale locale);

    String formatEquivalentTimesSquareHours(int pages, Locale locale);

    String formatEquivalentTimesSquareHoursLong(int pages, Locale locale);

    double getWattHours(int pages);

    String formatGrayscaleDiscount(Printer printer, Locale locale);

    String formatDuplexDiscount(Printer printer, Locale locale);

    String formatErasedSavings(long amount, Locale locale);

    CurrencyFormatSymbols getCurrencyFormatSymbols();
}
