/*
 * Builds a PDF from a list of text commands with the com.lowagie (iText) library. The constructor
 * takes the page size and output path from a parameter table and opens the document. processaPDF
 * then walks the command lines and dispatches each one by its "lanbemex=" prefix to a method that
 * parses the arguments inside its parentheses and draws on the shared direct content cb. cb is set
 * only by a criarNovaPagina command, so that command must come before any drawing command.
 * finalizaPDF must be called last so the file gets written.
 */
package lanbemex;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class GerarPDF {

	private Document document;

	private PdfWriter writer;

	/**
	 * Direct content of the current page. It stays null until the first criarNovaPagina command,
	 * so drawing before it fails.
	 */
	private PdfContentByte cb;

	/**
	 * Page size, which adicionaGrade also uses to size the grid.
	 */
	private Rectangle rect;

	private String arquivopdf = "";

	private String imagemfundo = "";

	private Hashtable parametros = new Hashtable();

	/**
	 * Helvetica at size 5, which is reloaded and reapplied on every new page as the default font.
	 */
	BaseFont bfTexto;

	private String getParameter(String parametro) {
		// Returns null for an absent key. The constructor then fails in Float.parseFloat outside
		// its try block, so a missing height or weight escapes as an exception.
		return (String) parametros.get(parametro);
	}

	/**
	 * Takes the text between the first '(' and the last ')', splits it on ';', turns double quotes
	 * into spaces and trims. For example, lanbemex=adicionaTexto("Total";100;200;0) gives "Total"
	 * at index 0 and "100" at index 1. StringTokenizer skips empty fields, so "a;;b" puts "b" at
	 * index 1, and an index past the end returns null. A command with no ')' makes substring
	 * throw.
	 */
	private String getParametroMetodo(String comando, int indiceParametro) {
		int indice = 0;
		String conteudo = comando.substring(comando.indexOf('(') + 1, comando.lastIndexOf(')'));
		StringTokenizer st = new StringTokenizer(conteudo, ";");
		while (st.hasMoreTokens()) {
			String parametro = st.nextToken().replace('"', ' ').trim();

			if (indice == indiceParametro)
				return parametro;
			indice++;
		}
		return null;
	}

	/**
	 * Arguments are image path, width, height, x and y. Number parsing happens before the try, so
	 * a bad number propagates to processaPDF. An image that fails to load is only printed, and
	 * drawing goes on.
	 */
	public void adicionaImagem(String comando) throws DocumentException, IOException {
		String nomeImagem = "";
		float larguraImagem = 100;
		float alturaImagem = 100;
		float colunaInicial = 0;
		float linhaInicial = 0;
		nomeImagem = getParametroMetodo(comando, 0);
		larguraImagem = Float.parseFloat(getParametroMetodo(comando, 1));
		alturaImagem = Float.parseFloat(getParametroMetodo(comando, 2));
		colunaInicial = Float.parseFloat(getParametroMetodo(comando, 3));
		linhaInicial = Float.parseFloat(getParametroMetodo(comando, 4));

		try {
			Image imagem = Image.getInstance(nomeImagem);
			imagem.scaleAbsoluteWidth(larguraImagem);
			imagem.scaleAbsoluteHeight(alturaImagem);
			// The image is scaled to the exact size and placed at the template origin, so the
			// template of the same size holds all of it. The template is then positioned at (x,
			// y).
			imagem.setAbsolutePosition(0f, 0f);
			PdfTemplate templateImagem = cb.createTemplate(larguraImagem, alturaImagem);
			templateImagem.addImage(imagem);
			cb.addTemplate(templateImagem, colunaInicial, linhaInicial);
		} // alguns metodos da classe podem lançar varios tipos de excecoes
		catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Arguments are digits to encode, y, x, bar height and module width. The second argument is
	 * the vertical position, not the column.
	 */
	public void adicionaBarcode(String comando) throws DocumentException, IOException {
		String bar_code = "";
		float posicaoLinha = 1;
		float posicaoColuna = 1;
		float bar_cod_height = 1;
		float bar_cod_width = 1;

		bar_code = getParametroMetodo(comando, 0);
		posicaoLinha = Float.parseFloat(getParametroMetodo(comando, 1));
		posicaoColuna = Float.parseFloat(getParametroMetodo(comando, 2));
		bar_cod_height = Float.parseFloat(getParametroMetodo(comando, 3));

		// Float.parseFloat accepts a trailing f, so "0.8" becomes "0.8f" and parses. An argument
		// that already ends in f, such as "0.8f", fails.
		bar_cod_width = Float.parseFloat(getParametroMetodo(comando, 4) + "f");
		BarcodeInter25 code = new BarcodeInter25();
		code.setX(bar_cod_width);
		code.setChecksumText(false);
		code.setGenerateChecksum(false);
		// The human-readable digits are printed at size 8, 8 units below the bars.
		code.setSize(8f);
		code.setTextAlignment(Element.ALIGN_CENTER);
		code.setBaseline(8f);
		code.setCode(bar_code);
		code.setBarHeight(bar_cod_height);

		PdfTemplate imgCB = null;
		try {
			// Interleaved 2 of 5 encodes only digits. A bad code or bar setting throws
			// IllegalArgumentException here, and the process ends with exit code 7.
			imgCB = code.createTemplateWithBarcode(cb, Color.black, null);
		} catch (IllegalArgumentException ex) {
			System.out.println(ex.getMessage());
			System.out
					.println("Algum parâmetro no arquivo de configuração criou um erro. " + "Cheque o valor dos campos"
							+ " moeda, carteira, agencia," + " contaCorrente, " + "nossoNumero, quantidadeDigitos "
							+ "são os campos que " + "se configurados incorretamente "
							+ "geram este tipo de erro!");
			System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\n"
					+ "Para o sistema operacional foi retorno o valor 7");
			Runtime.getRuntime().exit(7);
		}
		cb.addTemplate(imgCB, posicaoColuna, posicaoLinha);
	}

	/**
	 * Draws a layout grid over the page. Light blue lines fall at 5, 15, 25 and so on, gray lines
	 * at 10, 20, 30 and so on, and every 10 units there are short ticks and numeric labels along
	 * the left and bottom edges. With weight 585 the page is 600 wide, so largura is 590 and gray
	 * verticals fall at 10 through 590. The labels use the current font of cb.
	 */
	public void adicionaGrade() throws DocumentException, IOException {
		float altura = rect.getHeight() - 10;
		float largura = rect.getWidth() - 10;

		PdfTemplate template1 = cb.createTemplate(1, altura);
		template1.moveTo(0, 0);
		template1.lineTo(0, altura);
		template1.setColorStroke(new Color(206, 207, 250));
		template1.stroke();
		for (int x = 5; x <= largura; x += 10) {
			cb.addTemplate(template1, x, 0);
		}
		// Linhas horizontais intermediarias
		PdfTemplate template3 = cb.createTemplate(largura, 1);
		template3.moveTo(1, 0);
		template3.lineTo(largura, 0);
		template3.setColorStroke(new Color(206, 207, 250));
		template3.stroke();
		for (int y = 5; y <= altura; y += 10) {
			cb.addTemplate(template3, 0, y);
		}

		PdfTemplate template4 = cb.createTemplate(largura, 1);
		template4.moveTo(1, 0);
		template4.lineTo(largura, 0);
		template4.setColorStroke(new Color(206, 207, 206));
		template4.stroke();
		for (int y = 10; y <= altura; y += 10) {
			cb.addTemplate(template4, 0, y);
		}
		// Linhas verticais
		PdfTemplate template2 = cb.createTemplate(1, altura);
		template2.moveTo(0, 0);
		template2.lineTo(0, altura);
		template2.setColorStroke(new Color(206, 207, 206));
		template2.stroke();
		for (int x = 10; x <= largura; x += 10) {
			cb.addTemplate(template2, x, 0);
		}
		// Marcas e numeracao das linhas na margem esquerda
		PdfTemplate template5 = cb.createTemplate(largura, 1);
		// The template is page-wide, but only a 4-unit tick from x=1 to x=5 is stroked. The label
		// then starts just right of it at x=6.
		template5.moveTo(1, 0);
		template5.lineTo(5, 0);
		template5.stroke();

		for (int y = 10; y <= altura; y += 10) {
			cb.addTemplate(template5, 0, y);
			cb.beginText();
			cb.setTextMatrix(6, y);
			cb.showText(y + "");
			cb.endText();
		}

		PdfTemplate template6 = cb.createTemplate(1, altura);
		template6.moveTo(0, 0);
		template6.lineTo(0, 5);
		template6.stroke();
		for (int x = 10; x <= largura; x += 10) {
			cb.addTemplate(template6, x, 0);
			// Escreve a coluna X
			cb.beginText();
			cb.setTextMatrix(x, 6);
			cb.showText(x + "");
			cb.endText();
		}

	}

	/**
	 * Page width comes from the "weight" parameter and height from "height". Each gets 15 added,
	 * and the margins are 10 on every side. A file that cannot be opened exits with code 1, and
	 * any other setup error exits with code 2.
	 */
	public GerarPDF(Hashtable parametros, Vector linhas) {
		this.parametros = parametros;
		setArquivopdf(getParameter("caminho"));
		float height = Float.parseFloat(getParameter("height")) + 15;
		float width = Float.parseFloat(getParameter("weight")) + 15;
		rect = new Rectangle(width, height);
		document = new Document(rect, 10f, 10f, 10f, 10f);
		try {
			writer = PdfWriter.getInstance(document, new FileOutputStream(getArquivopdf()));
			document.open();
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
			System.out.println("Não foi possivel criar o arquivo PDF, o diretório "
					+ "pode estar errado ou falta de permissão de gravação.");
			System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\n"
					+ "Para o sistema operacional foi retorno o valor 1");
			Runtime.getRuntime().exit(1);
		}
		// pega outros possiveis erros em criar o arquivo PDF
		catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\n"
					+ "Para o sistema operacional foi retorno o valor 2");
			Runtime.getRuntime().exit(2);
		}
	}

	/**
	 * Arguments are text, x, y and alignment. Any missing argument keeps its default: empty text,
	 * position (0, 0) and alignment 0. The alignment number goes straight to showTextAligned,
	 * where 0, 1 and 2 are left, center and right. The current font of cb is used.
	 */
	public void adicionaTexto(String comando) {
		String texto = "";
		float posicaoColuna = 0;
		float posicaoLinha = 0;
		int alinhamentoTexto = 0;
		if ("true".equals(getParameter("debug")))
			System.out.println(comando);
		if (getParametroMetodo(comando, 0) != null)
			texto = getParametroMetodo(comando, 0);
		if (getParametroMetodo(comando, 1) != null)
			posicaoColuna = Float.parseFloat(getParametroMetodo(comando, 1));
		if (getParametroMetodo(comando, 2) != null)
			posicaoLinha = Float.parseFloat(getParametroMetodo(comando, 2));
		if (getParametroMetodo(comando, 3) != null)
			alinhamentoTexto = Integer.parseInt(getParametroMetodo(comando, 3));

		cb.beginText();
		cb.showTextAligned(alinhamentoTexto, texto, posicaoColuna, posicaoLinha, 0);
		cb.endText();

	}

	/**
	 * Arguments are font name and size. The font is loaded with Cp1252 encoding and embedded, and
	 * it stays in effect until another defineFonte call or the next page resets it to Helvetica 5.
	 */
	public void defineFonte(String comando) throws DocumentException, IOException {
		String fonte = getParametroMetodo(comando, 0);
		float tamanho = Float.parseFloat(getParametroMetodo(comando, 1));
		BaseFont bfTempFont = BaseFont.createFont(fonte, "Cp1252", true);
		cb.setFontAndSize(bfTempFont, tamanho);
	}

	public void defineCor(String comando) throws DocumentException, IOException {
		String Cor = getParametroMetodo(comando, 0);
		// Accepts Portuguese color names, and any other name falls back to black. A command with
		// no argument throws a NullPointerException here.
		if (Cor.equals("azul")) {
			cb.setColorFill(new Color(0, 0, 255));
		} else if (Cor.equals("verde")) {
			cb.setColorFill(new Color(0, 102, 0));
		} else if (Cor.equals("vermelho")) {
			cb.setColorFill(new Color(255, 0, 0));
		} else if (Cor.equals("preto")) {
			cb.setColorFill(new Color(0, 0, 0));
		} else if (Cor.equals("branco")) {
			cb.setColorFill(new Color(255, 255, 255));
		} else if (Cor.equals("amarelo")) {
			cb.setColorFill(new Color(255, 255, 0));
		} else {
			cb.setColorFill(new Color(0, 0, 0));
		}
	}

	/**
	 * Unlike the other drawing commands, this one adds an underlined chunk through the document's
	 * text flow, so its position comes from the layout and the 10-unit margins rather than from
	 * coordinates. The text sits 8 units below the baseline, and the underline sits 2 units under
	 * the text.
	 */
	public void sublinhado(String comando) {
		String texto = "";
		texto = getParametroMetodo(comando, 0);
		Chunk subli = new Chunk(texto);
		float subscript = -8.00f;
		subli.setTextRise(subscript);
		subli.setUnderline(new Color(0, 0, 0), 1f, 0f, -2 + subscript, 0f, PdfContentByte.LINE_CAP_ROUND);

		try {
			document.add(subli);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		cb.beginText();
		cb.endText();
	}

	/**
	 * Each component must be between 0 and 255. Otherwise Color throws, and processaPDF exits with
	 * code 2.
	 */
	public void defineCorRGB(String comando) throws DocumentException, IOException {
		int vermelho = Integer.parseInt(getParametroMetodo(comando, 0));
		int verde = Integer.parseInt(getParametroMetodo(comando, 1));
		int azul = Integer.parseInt(getParametroMetodo(comando, 2));

		cb.setColorFill(new Color(vermelho, verde, azul));
	}

	/**
	 * Arguments are text, font, size, y and x, in that order. The text is rotated 90 degrees so it
	 * reads upward from (x, y).
	 */
	public void vertical(String comando) throws DocumentException, IOException {
		String texto = getParametroMetodo(comando, 0);
		String fonte = getParametroMetodo(comando, 1);

		float tamanho = Float.parseFloat(getParametroMetodo(comando, 2));
		float y = Float.parseFloat(getParametroMetodo(comando, 3));
		float x = Float.parseFloat(getParametroMetodo(comando, 4));

		BaseFont bf = BaseFont.createFont(fonte, "Cp1252", true);

		Font ft = new Font(bf, tamanho);

		ColumnText.showTextAligned(cb,
				Element.ALIGN_LEFT, new Phrase(texto, ft), x, y, 90);

	}

	public void processaPDF(Vector linhas) throws DocumentException, IOException {
		// iniciando um tratamento de modo geral de erros
		try {
			String comando = "";
			// Each line is tested against every prefix rather than stopping at the first match. A
			// defineCorRGB line also starts with lanbemex=defineCor, so defineCor runs first and
			// sets black, and then defineCorRGB replaces it with the RGB fill.
			for (int i = 0; i < linhas.size(); i++) {
				comando = (String) linhas.elementAt(i);
				// aqui estão todos os comandos suportados pelo programa

				if (comando.startsWith("lanbemex=criarNovaPagina")) {
					document.newPage();
					// Marks the new page as non-empty, so it is still written on the next newPage
					// or close even if nothing gets drawn on it.
					writer.setPageEmpty(false);
					cb = writer.getDirectContent();
					bfTexto = BaseFont.createFont("Helvetica", "Cp1252", true);
					cb.setFontAndSize(bfTexto, 5);
				}

				if (comando.startsWith("lanbemex=adicionaImagem")) {
					adicionaImagem(comando);
				}

				if (comando.startsWith("lanbemex=adicionaGrade")) {
					adicionaGrade();
				}

				if (comando.startsWith("lanbemex=adicionaTexto")) {
					adicionaTexto(comando);
				}
				if (comando.startsWith("lanbemex=defineFonte")) {
					defineFonte(comando);
				}

				if (comando.startsWith("lanbemex=adicionaBarcode")) {
					adicionaBarcode(comando);
				}

				if (comando.startsWith("lanbemex=defineCor")) {
					defineCor(comando);
				}

				if (comando.startsWith("lanbemex=adicionaVertical")) {
					vertical(comando);
				}

				if (comando.startsWith("lanbemex=defineCorRGB")) {
					defineCorRGB(comando);
				}

				if (comando.startsWith("lanbemex=sublinhado")) {
					sublinhado(comando);
				}
			}

		} catch (Exception ex) {
			// Any failure in any command, including a bad number, ends the process with exit code
			// 2.
			ex.printStackTrace();
			System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\n"
					+ "Para o sistema operacional foi retorno o valor 2");
			Runtime.getRuntime().exit(2);
		}
	}

	public void finalizaPDF() {
		// Closing is what writes the finished PDF. It must come after processaPDF, and no drawing
		// is possible afterwards.
		document.close();
	}

	public String getArquivopdf() {
		return arquivopdf;
	}

	public void setArquivopdf(String string) {
		arquivopdf = string;
	}

	public String getImagemfundo() {
		return imagemfundo;
	}

	public void setImagemfundo(String string) {
		imagemfundo = string;
	}

}
