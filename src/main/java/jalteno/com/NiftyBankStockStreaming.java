/*
 * Watches the directory given as args[0] for new CSV text files, and for each non-empty 10-second
 * batch uses Spark SQL to average the ltp column per symbol. It then POSTs a two-line result for
 * five fixed bank symbols to host args[1] on port args[2]. The static counters are shared across
 * batches: count numbers successful uploads and error counts empty batches since the last success.
 * The process exits after ten successful uploads, or when error passes ten.
 */
package jalteno.com;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NiftyBankStockStreaming {
    static final Logger logger = LoggerFactory.getLogger(NiftyBankStockStreaming.class);
    /**
     * Starts at 1 so the log labels the upload in progress; after the tenth success it becomes 11
     * and triggers the exit.
     */
    static int count = 1;
    /**
     * Starts at 1, so with no success the tenth empty batch raises it to 11 and exits; after a
     * success it restarts from 0, allowing eleven empty batches.
     */
    static int error = 1;

    public static void main(String[] args) throws Exception {
        SparkConf sparkConf = new SparkConf().setAppName("ExampleSparkStreaming");
        JavaStreamingContext ssc = new JavaStreamingContext(sparkConf, Durations.seconds(10));
        // Only files that newly appear in the directory are read, one stream element per line.
        JavaDStream<String> fileStream = ssc.textFileStream(args[0]);

        // Elements are already single lines, so each split yields a one-item list and the line
        // passes through unchanged.
        JavaDStream<String> lines = fileStream.flatMap(text -> Arrays.asList(text.split("\n")).iterator());
        lines.foreachRDD(rdd -> {
            if (!rdd.isEmpty()) {
                try {
                    // getOrCreate returns the same session on later batches rather than building a
                    // new one.
                    SparkSession spark = SparkSession.builder().config(sparkConf).getOrCreate();
                    
                    JavaRDD<NiftyBank> rowRDD = rdd.map(csvLine -> {
                        // Each line needs at least eleven comma-separated numeric fields after the
                        // symbol. A header or short line makes the job fail at collectAsList,
                        // landing in the catch with count unchanged.
                        String[] col = csvLine.split(",");
                        NiftyBank niftyBank = new NiftyBank();
                        niftyBank.setSymbol(col[0]);
                        niftyBank.setOpen(Float.parseFloat(col[1]));
                        niftyBank.setHigh(Float.parseFloat(col[2]));
                        niftyBank.setLow(Float.parseFloat(col[3]));
                        niftyBank.setLtp(Float.parseFloat(col[4]));
                        niftyBank.setClose(Float.parseFloat(col[5]));
                        niftyBank.set_52wh(Float.parseFloat(col[6]));
                        niftyBank.set_52wl(Float.parseFloat(col[7]));
                        niftyBank.setVolume(Double.parseDouble(col[8]));
                        niftyBank.setValue(Double.parseDouble(col[9]));
                        niftyBank.setNoOfTrades(Long.parseLong(col[10]));
                        return niftyBank;
                    });
                    
                    // The column schema is inferred from the NiftyBank bean properties.
                    Dataset<Row> bankDataFrame = spark.createDataFrame(rowRDD, NiftyBank.class);
                    bankDataFrame.createOrReplaceTempView("bank");
                    Dataset<Row> averageDataFrame = spark.sql("select symbol, avg(ltp) from bank group by symbol");
                    Map dataMap = new HashMap<>();
                    averageDataFrame.collectAsList().stream().forEach(data -> {
                        // Maps each symbol to its average ltp.
                        dataMap.put(data.get(0), data.get(1));
                    });
                    
                    // A symbol absent from the batch prints as "null". For example, only HDFCBANK
                    // rows with ltp 10 and 20 give "null,15.0,null,null,null".
                    String line = "KOTAKBANK,HDFCBANK,INDUSINDBK,AXISBANK,ICICIBANK\n" +  dataMap.get("KOTAKBANK") + "," + dataMap.get("HDFCBANK")
                            + "," + dataMap.get("INDUSINDBK") + "," + dataMap.get("AXISBANK") + "," + dataMap.get("ICICIBANK");
                    
                    logger.info("==============================================================");
                    logger.info("[" + count + "] Result: " + line);
                    logger.info("==============================================================");

                    // Call Web API and Pass to Data...
                    String encodeURL = "http://" + args[1] + ":"+args[2]+"/upload?result="+ URLEncoder.encode(line, "UTF-8");
                    // The whole result, newline included, travels URL-encoded in the query string,
                    // and the POST sends no body.
                    URL resUrl = new URL(encodeURL);
                    HttpURLConnection resConn = (HttpURLConnection) resUrl.openConnection();
                    resConn.setRequestMethod("POST");
                    // This call sends the request. An error status, like a connection failure,
                    // reaches the catch, so the upload is not counted.
                    int responseCode = resConn.getResponseCode();
                    resConn.disconnect();
                    // Statuses of 400 and above are turned into an exception so they share the
                    // catch path and are not counted.
                    if (responseCode >= 400) {
                        throw new IOException("[" + count + "] Upload Failed... : " + responseCode);
                    }

                    logger.info("==============================================================");
                    logger.info("[" + count + "] Upload Success... : " + responseCode);
                    logger.info("==============================================================");

                    count++;
                    // A success clears the empty-batch count.
                    error = 0;
                    if(count > 10) {
                        logger.info("==============================================================");
                        logger.info("[" + count + "] Stop Processing... : ");
                        logger.info("==============================================================");
                        // Exits the JVM from inside the batch handler without stopping the
                        // streaming context.
                        System.exit(0);
                    }
                } catch (Exception ex) {
                    logger.info("==============================================================");
                    // The failed batch is only logged; its lines are not processed again.
                    ex.printStackTrace();
                    logger.info("==============================================================");
                }
            } else {
                error++;
                logger.info("["+error+"] Data Not Found [" + args[0] + "]... : ");
                if(error > 10) {
                    logger.info("==============================================================");
                    logger.info("[" + count + "] Stop Processing... : ");
                    logger.info("==============================================================");
                    System.exit(0);
                }
            }
        });

        // Starts batch scheduling; awaitTermination blocks until the process exits.
        ssc.start();
        ssc.awaitTermination();
    }
}
