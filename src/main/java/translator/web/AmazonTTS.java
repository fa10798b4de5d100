package translator.web;

/*
 * The Amazon Polly speech service. None is configured in this program.
 */
public class AmazonTTS {
}
