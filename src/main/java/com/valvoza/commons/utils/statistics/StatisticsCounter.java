/*
 * Accumulates count, sum, sum of squares and maximum of long samples, so mean and variance come
 * without storing samples. An optional upper bound sends larger samples to a separate invalid
 * tally.
 */
package com.valvoza.commons.utils.statistics;

class StatisticsCounter {
        long count = 0;
        long invalidCount = 0;
        long totalValue = 0;
        long sumOfSquares = 0;
        long maxValue = 0;
        Long maxValidValue = null;

        @Override
        public String toString() {
            return "Count = " + count + " Total value = " + getTotalValue() + " Variance = " + (double)getVariance() / 1000 +
                    " Max value = " + maxValue + " Invalid values count = " + invalidCount;
        }

        void add(long value) {
            // A sample above the bound changes only invalidCount. It does not affect count, totals
            // or maximum.
            if (maxValidValue != null && value > maxValidValue) {
                invalidCount++;
                return;
            }
            count++;
            totalValue += value;
            sumOfSquares += (value*value);
            // maxValue starts at 0, so negative samples never change it.
            if (value > maxValue) {
                maxValue = value;
            }
        }

        public long getCount() {
            return count;
        }

        public long getInvalidCount() {
            return invalidCount;
        }

        public long getTotalValue() {
            return totalValue;
        }

        public double getAverage() {
            if (count == 0) {
                return 0;
            }

            return (double) totalValue / count;
        }

        /**
         * Population variance, E[x²] − mean², times 1000 and truncated. Samples 2 and 4 give 20/2
         * − 9 = 1, returned as 1000.
         */
        public long getVariance() {
            if (count == 0) {
                return 0;
            }

            double mean = (double) totalValue / count;
            return (long) (((double) sumOfSquares / count - mean * mean) * 1000);
        }

        public long getMaxValue() {
            return maxValue;
        }

        public void setMaxValidValue(Long maxValidValue) {
            this.maxValidValue = maxValidValue;
        }
    }
